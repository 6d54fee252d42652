/*
 * Runs JedisCache against a live standalone server and its Sentinel, using raw Jedis connections
 * to see what actually reached the server. Caches are picked by name for their configurations:
 * default serializes any value, plain stores only text, custom encodes through its own serializer
 * class, and pubsub has a pool of two for connection checks. The static helpers checkHashes,
 * checkKeyScan, subscribe and ended take a RedisCache, so other client types can run the same
 * checks.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.listener.AbstractBinaryPubSubListener;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.IpuCacheConstant;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Jobs 3 to 8 on the standalone server (and through its Sentinel).
 */
public class JedisCacheTest {

    /** A connection of its own to the standalone server of the cache "default". */
    static Jedis direct() throws Exception {
        // Takes the first server of default's settings and opens a connection outside any pool;
        // callers close it themselves.
        Map<String, String> server = IpuCacheUtil.getServers("default").get(0);
        return new Jedis(server.get(IpuCacheConstant.Redis.IP), Integer.parseInt(server.get(IpuCacheConstant.Redis.PORT)));
    }

    @Test
    public void keyValueWithStringBytesAndObjectKeys() throws Exception {
        JedisCache cache = new JedisCache("default");
        assertTrue(cache.put("kv:string", "value"));
        assertEquals("value", cache.get("kv:string"));
        assertTrue(cache.keyExists("kv:string"));
        byte[] bytesKey = "kv:bytes".getBytes();
        assertTrue(cache.put(bytesKey, "raw".getBytes()));
        assertArrayEquals("raw".getBytes(), (byte[]) cache.get(bytesKey));
        assertTrue(cache.keyExists(bytesKey));
        // An Integer key with a List value round-trips as an equal List, so non-string keys and
        // values are serialized and restored.
        assertTrue(cache.put(42, Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), cache.get(42));

        assertTrue(cache.remove("kv:string"));
        assertTrue(cache.remove(bytesKey));
        assertTrue(cache.remove(42));
        assertNull(cache.get("kv:string"));
        // A second remove of the same key reports false because nothing was deleted.
        assertFalse(cache.remove("kv:string"));

        cache.put("kv:clear", "value");
        // After clear the key must be gone on the server, as keyExists asks the server.
        cache.clear();
        assertFalse(cache.keyExists("kv:clear"));
    }

    @Test
    public void stringKeyKeepsAnyValue() throws Exception {
        JedisCache cache = new JedisCache("default");
        // a plain cache built later leaves this one serialized
        new JedisCache("plain");
        Map<String, Integer> user = Collections.singletonMap("age", 7);
        try (Jedis direct = direct()) {
            // Deleting first keeps leftovers from an earlier run, possibly stored in another form,
            // from deciding the result.
            direct.del("kv:user", "kv:count");
        }
        assertTrue(cache.put("kv:user", user));
        assertEquals(user, cache.get("kv:user"));
        assertTrue(cache.put("kv:count", 3, 100));
        // The Integer 3 stored with a 100-second timeout comes back as an Integer, not as the text
        // "3".
        assertEquals(3, cache.get("kv:count"));
    }

    @Test
    public void plainCacheStoresTextAndRefusesOtherValues() throws Exception {
        JedisCache cache = new JedisCache("plain");
        try (Jedis direct = direct()) {
            assertTrue(cache.put("plain:key", "text"));
            // The plain cache writes the string as-is, so a raw GET sees exactly text.
            assertEquals("text", direct.get("plain:key"));
            assertEquals("text", cache.get("plain:key"));
        }
        // Any value that is not a String is refused with IpuException, with or without a timeout.
        try {
            cache.put("plain:key", 1);
            fail();
        } catch (IpuException expected) {
        }
        try {
            cache.put("plain:key", 1, 100);
            fail();
        } catch (IpuException expected) {
        }
    }

    @Test
    public void customSerializableClassEncodesValues() throws Exception {
        JedisCache cache = new JedisCache("custom");
        try (Jedis direct = direct()) {
            assertTrue(cache.put("custom:key", "abc"));
            // The stored form is the reversed string and get reverses it back, so the serializer
            // class is applied in both directions.
            assertEquals("cba", direct.get("custom:key"));
            assertEquals("abc", cache.get("custom:key"));
        }
    }

    @Test
    public void closeHandsTheConnectionBack() throws Exception {
        JedisCache cache = new JedisCache("pubsub");
        cache.put("close:key", "value");
        // the pool holds two: the thread's and this one
        try (Jedis held = RedisCacheFactory.getJedisBySubscribeId("pubsub", "held")) {
            cache.close();
            // This borrow needs a free slot, which exists only if cache.close above handed the
            // thread-bound connection back; otherwise the pool of two is exhausted.
            RedisCacheFactory.getJedisBySubscribeId("pubsub", "again").close();
        }
    }

    @Test
    public void expiryAndCounters() throws Exception {
        JedisCache cache = new JedisCache("default");
        try (Jedis direct = direct()) {
            // The counter is deleted so incr starts from zero and returns 1, then incrBy 5 gives
            // 6.
            direct.del("exp:counter");
            assertTrue(cache.put("exp:timed", "value", 100));
            // TTL is read after the write, so it may already have dropped below 100 but must stay
            // positive.
            assertTrue(direct.ttl("exp:timed") > 0 && direct.ttl("exp:timed") <= 100);
            cache.put("exp:key", "value");
            assertEquals(Long.valueOf(1), cache.expire("exp:key", 50));
            assertTrue(direct.ttl("exp:key") > 0 && direct.ttl("exp:key") <= 50);
            // Moving the expiry to now plus 200000 ms lengthens the 50-second TTL set just before
            // to between 100 and 200 seconds.
            assertEquals(Long.valueOf(1), cache.expireAt("exp:key", System.currentTimeMillis() + 200000));
            assertTrue(direct.ttl("exp:key") > 100 && direct.ttl("exp:key") <= 200);
            // expire on a missing key returns 0 rather than failing.
            assertEquals(Long.valueOf(0), cache.expire("exp:missing", 50));
            assertEquals(Long.valueOf(1), cache.incr("exp:counter"));
            assertEquals(Long.valueOf(6), cache.incrBy("exp:counter", 5));
        }
    }

    @Test
    public void hashes() throws Exception {
        checkHashes(new JedisCache("default"));
    }

    /**
     * Removing the hash first keeps fields from earlier runs out of the counts and comparisons.
     */
    static void checkHashes(RedisCache cache) throws Exception {
        cache.remove("hash:key");
        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("c", "3");
        map.put("b", "2");
        assertTrue(cache.putMap("hash:key", map));
        assertEquals(map, cache.getMap("hash:key"));
        assertEquals(3, cache.getMapLens("hash:key"));
        // The assertion fixes the order in which the returned set iterates its keys as c, b, a,
        // not the insertion order a, c, b.
        assertEquals(Arrays.asList("c", "b", "a"), Arrays.asList(cache.getMapKeys("hash:key").toArray()));
        assertEquals(new HashSet<>(map.values()), new HashSet<>(cache.getMapVals("hash:key")));
        // Values come back in the order the fields were asked for: a then c gives 1 then 3.
        assertEquals(Arrays.asList("1", "3"), cache.takeMapVals("hash:key", "a", "c"));
        assertTrue(cache.takeMapVals("hash:missing", "a").isEmpty());
        assertTrue(cache.putMapElement("hash:key", "d", "4"));
        // Overwriting an existing field still returns true, and the later value 5 is what
        // getElementValue reads.
        assertTrue(cache.putMapElement("hash:key", "d", "5"));
        assertTrue(cache.mapElementExist("hash:key", "d"));
        assertEquals("5", cache.getElementValue("hash:key", "d"));
        assertNull(cache.getElementValue("hash:key", "e"));
        // Several fields can go in one call; removing d and a leaves b and c.
        assertTrue(cache.delMapElement("hash:key", "d", "a"));
        assertFalse(cache.mapElementExist("hash:key", "d"));
    }

    @Test
    public void keyScanByPattern() throws Exception {
        checkKeyScan(new JedisCache("default"), 2);
    }

    /**
     * Writes the keys scan:0 up to scan:(count-1) plus other:scan, which the pattern scan:* must
     * leave out.
     */
    static void checkKeyScan(RedisCache cache, int count) throws Exception {
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; i < count; i++) {
            keys.add("scan:" + i);
            cache.put("scan:" + i, "value");
        }
        cache.put("other:scan", "value");
        assertEquals(keys, cache.takeAllMatchKeys("scan:*"));
        // An empty pattern and the match-all pattern * are both refused with IpuException.
        for (String refused : new String[] {"", "*"}) {
            try {
                cache.takeAllMatchKeys(refused);
                fail();
            } catch (IpuException expected) {
            }
        }
    }

    static class StringListener extends AbstractPubSubListener {
        /**
         * Counted down on the subscribe confirmation, so a test publishes only after the server
         * has registered the subscription; publishing earlier could reach no one and lose the
         * message.
         */
        final CountDownLatch subscribed = new CountDownLatch(1);
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String channel, String message) {
            messages.add(message);
        }

        @Override
        public void onSubscribe(String channel, int subscribedChannels) {
            subscribed.countDown();
        }

        @Override
        public void onUnsubscribe(String channel, int subscribedChannels) {
        }
    }

    static class BinaryListener extends AbstractBinaryPubSubListener {
        final CountDownLatch subscribed = new CountDownLatch(1);
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(byte[] channel, byte[] message) {
            // Message bytes are decoded with the platform charset, matching the getBytes used to
            // publish them.
            messages.add(new String(message));
        }

        @Override
        public void onSubscribe(byte[] channel, int subscribedChannels) {
            subscribed.countDown();
        }

        @Override
        public void onUnsubscribe(byte[] channel, int subscribedChannels) {
        }
    }

    interface Subscription {
        void run() throws Exception;
    }

    /** Subscribes on a thread of its own, as SUBSCRIBE blocks until the subscription ends. */
    static Thread subscribe(Subscription subscription, CountDownLatch subscribed) throws Exception {
        // An exception inside the subscription is rethrown unchecked and ends only this thread;
        // the test notices through the latch timing out or the later join check.
        Thread thread = new Thread(() -> {
            try {
                subscription.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // Waits up to five seconds for the subscribe confirmation and fails the test if it never
        // comes.
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));
        return thread;
    }

    static void ended(RedisCache cache, String subscribeId, Thread thread) throws Exception {
        cache.unsubscribe(subscribeId);
        // unsubscribe from this thread is what releases the blocked subscribe; the join allows
        // five seconds for the subscribing thread to finish.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void publishAndSubscribe() throws Exception {
        JedisCache cache = new JedisCache("pubsub");
        // The String and byte[] forms of publish give the same codes for an empty topic and an
        // empty message.
        assertEquals(Long.valueOf(-2), cache.publish("", "message"));
        assertEquals(Long.valueOf(-3), cache.publish("topic", ""));
        assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "message".getBytes()));
        assertEquals(Long.valueOf(-3), cache.publish("topic".getBytes(), new byte[0]));
        assertEquals(Long.valueOf(-1), cache.publish(1, "message"));

        StringListener listener = new StringListener();
        Thread thread = subscribe(() -> cache.subscribe("text", listener, "pubsub:text"), listener.subscribed);
        // One receiver is counted because exactly this subscription listens on pubsub:text.
        assertEquals(Long.valueOf(1), cache.publish("pubsub:text", "hello"));
        assertEquals("hello", listener.messages.poll(5, TimeUnit.SECONDS));
        ended(cache, "text", thread);

        BinaryListener binary = new BinaryListener();
        thread = subscribe(() -> cache.subscribe("binary", binary, "pubsub:binary".getBytes()), binary.subscribed);
        assertEquals(Long.valueOf(1), cache.publish("pubsub:binary".getBytes(), "bytes".getBytes()));
        assertEquals("bytes", binary.messages.poll(5, TimeUnit.SECONDS));
        ended(cache, "binary", thread);

        // both subscriptions handed their connection back to the pool of two
        RedisCacheFactory.getJedisBySubscribeId("pubsub", "check").close();
        cache.close();
    }

    @Test
    public void sentinelFindsTheMaster() throws Exception {
        // The sentinel cache asks its Sentinel for the master named in its settings; the raw check
        // shows that master is the same standalone server.
        JedisCache cache = new JedisCache("sentinel");
        assertTrue(cache.put("sentinel:key", "value"));
        assertEquals("value", cache.get("sentinel:key"));
        try (Jedis direct = direct()) {
            assertTrue(direct.exists("sentinel:key"));
        }
        cache.close();
    }
}
