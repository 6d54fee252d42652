/*
 * Hands out Redis connections per cache name, building each pool or cluster client from
 * IpuCacheUtil settings on first request and keeping it for the life of the process. Pooled
 * connections come two ways: getJedis binds one to the calling thread so repeated calls share it
 * until takeJedis unbinds it, while getPoolJedis and getJedisBySubscribeId hand out unbound ones.
 * Either kind stays borrowed until it is closed. Cluster clients are shared per cache name, except
 * that each subscription gets its own.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.util.IpuCacheConstant;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.Pool;

/**
 * 按cacheName创建并保存Redis连接池(Jedis、JedisSentinel)或集群客户端(JedisCluster)，首次使用时创建
 */
public class RedisCacheFactory {
    /**
     * Guarded by getPool's lock; entries are only ever added here, so a built pool lives as long
     * as the class.
     */
    private static final Map<String, Pool<Jedis>> POOLS = new HashMap<>();
    private static final Map<String, JedisCluster> CLUSTERS = new HashMap<>();
    /** 每个订阅独占的集群客户端，key为cacheName和subscribeId */
    private static final Map<String, JedisCluster> SUBSCRIBE_CLUSTERS = new HashMap<>();
    /** 当前线程按cacheName绑定的连接 */
    private static final ThreadLocal<Map<String, Jedis>> THREAD_JEDIS = ThreadLocal.withInitial(HashMap::new);

    private RedisCacheFactory() {

    }

    /**
     * 当前线程在该缓存上的连接，直到takeJedis取走前每次返回同一个
     */
    public static Jedis getJedis(String cacheName) throws Exception {
        Map<String, Jedis> jedisMap = THREAD_JEDIS.get();
        Jedis jedis = jedisMap.get(cacheName);
        if (jedis == null) {
            // The borrowed connection stays out of the pool until takeJedis and closeJedis, so
            // every thread holding one uses up a pool slot.
            jedis = getPoolJedis(cacheName);
            jedisMap.put(cacheName, jedis);
        }
        return jedis;
    }

    /**
     * 取走当前线程在该缓存上的连接，没有时为null
     */
    public static Jedis takeJedis(String cacheName) {
        return THREAD_JEDIS.get().remove(cacheName);
    }

    /**
     * 将连接归还到连接池
     */
    public static void closeJedis(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }

    /**
     * 连接池中不绑定线程的连接，用完由调用者close归还
     */
    public static Jedis getPoolJedis(String cacheName) throws Exception {
        return getPool(cacheName).getResource();
    }

    /**
     * 订阅会阻塞连接，所以订阅使用连接池中独占的连接
     */
    public static Jedis getJedisBySubscribeId(String cacheName, String subscribeId) throws Exception {
        return getPoolJedis(cacheName);
    }

    public static synchronized JedisCluster getJedisCluster(String cacheName) throws Exception {
        JedisCluster cluster = CLUSTERS.get(cacheName);
        if (cluster == null) {
            cluster = createJedisCluster(cacheName);
            CLUSTERS.put(cacheName, cluster);
        }
        return cluster;
    }

    public static synchronized JedisCluster getJedisClusterBySubscribeId(String cacheName, String subscribeId) throws Exception {
        // For cacheName pubsub and subscribeId text the key is pubsub:text; each new pair builds a
        // separate cluster client with its own connections.
        String key = cacheName + ":" + subscribeId;
        JedisCluster cluster = SUBSCRIBE_CLUSTERS.get(key);
        if (cluster == null) {
            cluster = createJedisCluster(cacheName);
            SUBSCRIBE_CLUSTERS.put(key, cluster);
        }
        return cluster;
    }

    private static synchronized Pool<Jedis> getPool(String cacheName) throws Exception {
        Pool<Jedis> pool = POOLS.get(cacheName);
        if (pool == null) {
            pool = createPool(cacheName);
            POOLS.put(cacheName, pool);
        }
        return pool;
    }

    private static Pool<Jedis> createPool(String cacheName) throws Exception {
        List<Map<String, String>> servers = IpuCacheUtil.getServers(cacheName);
        int connTimeout = toInt(IpuCacheUtil.getConnTimeout(cacheName), IpuCacheConstant.RedisConstant.DEFAULT_CONN_TIMEOUT);
        int soTimeout = toInt(IpuCacheUtil.getSoTimeout(cacheName), IpuCacheConstant.RedisConstant.DEFAULT_SO_TIMEOUT);
        String auth = getAuth(cacheName);
        // Any clientType other than the sentinel one, including the default, falls through to a
        // single-server pool.
        if (IpuCacheConstant.ClientType.JEDIS_SENTINEL_CLIENT.equals(IpuCacheUtil.getClientType(cacheName))) {
            Set<String> sentinels = new HashSet<>();
            for (Map<String, String> server : servers) {
                // Sentinel addresses stay as host:port text, so the port is not parsed on this
                // path.
                sentinels.add(server.get(IpuCacheConstant.Redis.IP) + ":" + server.get(IpuCacheConstant.Redis.PORT));
            }
            return new JedisSentinelPool(IpuCacheUtil.getMasterName(cacheName), sentinels,
                    IpuCacheUtil.createPoolConfig(cacheName), connTimeout, soTimeout, auth, Protocol.DEFAULT_DATABASE);
        }
        // Only the first configured server is used for a plain pool; further entries are ignored.
        Map<String, String> server = servers.get(0);
        return new JedisPool(IpuCacheUtil.createPoolConfig(cacheName), server.get(IpuCacheConstant.Redis.IP),
                Integer.parseInt(server.get(IpuCacheConstant.Redis.PORT)), connTimeout, soTimeout, auth, Protocol.DEFAULT_DATABASE, null);
    }

    private static JedisCluster createJedisCluster(String cacheName) throws Exception {
        Set<HostAndPort> nodes = new HashSet<>();
        for (Map<String, String> server : IpuCacheUtil.getServers(cacheName)) {
            // A non-numeric port throws NumberFormatException while the client is built.
            nodes.add(new HostAndPort(server.get(IpuCacheConstant.Redis.IP), Integer.parseInt(server.get(IpuCacheConstant.Redis.PORT))));
        }
        return new JedisCluster(nodes,
                toInt(IpuCacheUtil.getConnTimeout(cacheName), IpuCacheConstant.RedisConstant.DEFAULT_CONN_TIMEOUT),
                toInt(IpuCacheUtil.getSoTimeout(cacheName), IpuCacheConstant.RedisConstant.DEFAULT_SO_TIMEOUT),
                toInt(IpuCacheUtil.getMaxAttempts(cacheName), IpuCacheConstant.RedisConstant.DEFAULT_MAX_ATTEMPTS),
                getAuth(cacheName), IpuCacheUtil.createPoolConfig(cacheName));
    }

    private static String getAuth(String cacheName) throws Exception {
        String auth = IpuCacheUtil.getAuth(cacheName);
        // Blank becomes null so Jedis receives no password rather than an empty one.
        return StringUtil.isBlank(auth) ? null : auth;
    }

    private static int toInt(String value, int defaultValue) {
        // E.g. null or "" gives defaultValue, "2000" gives 2000, and "2s" throws
        // NumberFormatException.
        return StringUtil.isBlank(value) ? defaultValue : Integer.parseInt(value);
    }
}
