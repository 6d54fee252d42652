/*
 * Exercises each kind of cache client in turn: a standalone JedisCache writes a map value and a
 * counter, a sentinel-backed JedisCache writes a string, a JedisClusterCache writes and reads a
 * hash, and a JedisTransaction writes two entries and commits them, which a second standalone
 * cache then reads back. The JedisCache and transaction objects are closed after use so their
 * connections go back.
 */
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ai.ipu.cache.redis.impl.JedisTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the caches of example/ipu-cache.xml and prints what each stored and read back.
 */
public class IpuCacheExample {
    public static void main(String[] args) throws Exception {
        JedisCache standalone = new JedisCache("standalone");
        Map<String, String> user = new HashMap<>();
        user.put("name", "Li");
        user.put("city", "Nanjing");
        standalone.put("example:user", user);
        // With the counter absent beforehand, incrBy leaves 3 and the incr inside the print makes
        // it 4; every rerun adds 4 more.
        standalone.incrBy("example:visits", 3);
        System.out.println("standalone: example:user = " + standalone.get("example:user")
                + ", example:visits = " + standalone.incr("example:visits"));
        standalone.close();

        JedisCache sentinel = new JedisCache("sentinel");
        sentinel.put("example:sentinel", "found the master");
        System.out.println("sentinel: example:sentinel = " + sentinel.get("example:sentinel"));
        sentinel.close();

        JedisClusterCache cluster = new JedisClusterCache("cluster");
        cluster.putMap("example:hash", user);
        System.out.println("cluster: example:hash = " + cluster.getMap("example:hash")
                + ", keys = " + cluster.getMapKeys("example:hash"));

        JedisTransaction transaction = new JedisTransaction("trans");
        transaction.put("example:order", "paid");
        transaction.putMapElement("example:stock", "apples", "9");
        transaction.commit();
        transaction.close();
        JedisCache check = new JedisCache("standalone");
        System.out.println("transaction: example:order = " + check.get("example:order")
                + ", example:stock = " + check.getMap("example:stock"));
        check.close();
    }
}
