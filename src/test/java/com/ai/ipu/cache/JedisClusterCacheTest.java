/*
 * Drives JedisClusterCache against the "cluster" and "cluster-plain" configurations. It covers
 * values under String, byte[] and Integer keys, expiry, counters, the shared hash and key-scan
 * checks, the refused clear, and publish/subscribe. Writes go through the cache, while a raw
 * JedisCluster from RedisCacheFactory deletes keys and reads TTLs and stored values directly. That
 * raw access separates what the cache stores from what it hands back.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.JedisCluster;

/**
 * Job 9 on the three-master cluster.
 */
public class JedisClusterCacheTest {

    @Test
    public void keyValueExpiryAndCounters() throws Exception {
        JedisClusterCache cache = new JedisClusterCache("cluster");
        // a plain cache built later leaves this one serialized
        new JedisClusterCache("cluster-plain");
        // The raw cluster bypasses the cache, so deletes and TTL reads see the server state
        // itself.
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        cluster.del("cluster:counter");
        cluster.del("cluster:user");
        cluster.del("cluster:timed");
        assertTrue(cache.put("cluster:string", "value"));
        assertEquals("value", cache.get("cluster:string"));
        Map<String, Integer> user = Collections.singletonMap("age", 7);
        assertTrue(cache.put("cluster:user", user));
        assertEquals(user, cache.get("cluster:user"));
        byte[] bytesKey = "cluster:bytes".getBytes();
        assertTrue(cache.put(bytesKey, "raw".getBytes()));
        // A byte[] value comes back as byte[], so it needs a cast and an array comparison.
        assertArrayEquals("raw".getBytes(), (byte[]) cache.get(bytesKey));
        // An Integer key is accepted as well as String and byte[] keys.
        assertTrue(cache.put(42, user));
        assertEquals(user, cache.get(42));
        assertTrue(cache.remove("cluster:string"));
        assertFalse(cache.keyExists("cluster:string"));
        assertNull(cache.get("cluster:string"));

        assertTrue(cache.put("cluster:timed", 5, 100));
        assertEquals(5, cache.get("cluster:timed"));
        assertTrue(cluster.ttl("cluster:timed") > 0);
        assertEquals(Long.valueOf(1), cache.expire("cluster:user", 50));
        // expireAt takes milliseconds: now plus 200000 ms puts the TTL near 200 s. That overrides
        // the 50 s set just before, hence the check for more than 100 and at most 200.
        assertEquals(Long.valueOf(1), cache.expireAt("cluster:user", System.currentTimeMillis() + 200000));
        assertTrue(cluster.ttl("cluster:user") > 100 && cluster.ttl("cluster:user") <= 200);
        assertEquals(Long.valueOf(1), cache.incr("cluster:counter"));
        // The counter was 1 after incr, so adding 5 gives 6.
        assertEquals(Long.valueOf(6), cache.incrBy("cluster:counter", 5));
    }

    @Test
    public void plainClusterReadsWhatItWrites() throws Exception {
        JedisClusterCache cache = new JedisClusterCache("cluster-plain");
        assertTrue(cache.put("plain:key", "text"));
        assertEquals("text", cache.get("plain:key"));
        assertTrue(cache.put("plain:timed", "text", 100));
        // Reading the raw cluster gives the plain text back, so this configuration stores values
        // unserialized.
        assertEquals("text", RedisCacheFactory.getJedisCluster("cluster-plain").get("plain:timed"));
    }

    @Test
    public void hashesAndKeyScanOverEveryNode() throws Exception {
        JedisClusterCache cache = new JedisClusterCache("cluster");
        JedisCacheTest.checkHashes(cache);
        // twenty keys fall on all three masters
        JedisCacheTest.checkKeyScan(cache, 20);
    }

    /**
     * Any exception type satisfies the test.
     */
    @Test(expected = Exception.class)
    public void clearIsRefused() throws Exception {
        new JedisClusterCache("cluster").clear();
    }

    @Test
    public void publishAndSubscribe() throws Exception {
        JedisClusterCache cache = new JedisClusterCache("cluster");
        // The test expects -2 for an empty channel name and -1 for an Integer channel, which is
        // neither String nor byte[].
        assertEquals(Long.valueOf(-2), cache.publish("", "message"));
        assertEquals(Long.valueOf(-1), cache.publish(1, "message"));
        JedisCacheTest.StringListener listener = new JedisCacheTest.StringListener();
        // The subscribe call is passed as a lambda with the listener's subscribed field and
        // returns a thread. The name "text" is what ended later uses to stop that subscription.
        Thread thread = JedisCacheTest.subscribe(() -> cache.subscribe("text", listener, "cluster:text"), listener.subscribed);
        cache.publish("cluster:text", "hello");
        // poll waits at most 5 seconds and yields null on timeout, which fails the assertion.
        assertEquals("hello", listener.messages.poll(5, TimeUnit.SECONDS));
        JedisCacheTest.ended(cache, "text", thread);

        JedisCacheTest.BinaryListener binary = new JedisCacheTest.BinaryListener();
        thread = JedisCacheTest.subscribe(() -> cache.subscribe("binary", binary, "cluster:binary".getBytes()), binary.subscribed);
        cache.publish("cluster:binary".getBytes(), "bytes".getBytes());
        assertEquals("bytes", binary.messages.poll(5, TimeUnit.SECONDS));
        JedisCacheTest.ended(cache, "binary", thread);
    }
}
