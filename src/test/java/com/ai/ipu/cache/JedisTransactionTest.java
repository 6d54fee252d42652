/*
 * Checks JedisTransaction on the "trans" configuration, where writes are queued on one MULTI.
 * Commit applies them and rollback discards them, while reads see only committed data. A separate
 * Jedis from JedisCacheTest.direct() inspects the server outside the transaction. On the "default"
 * configuration every call takes effect at once, and commit and rollback are harmless.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.cache.redis.impl.JedisTransaction;

import java.util.Collections;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Job 10: writes queued on one MULTI, applied by commit and dropped by rollback.
 */
public class JedisTransactionTest {

    @Test
    public void commitAppliesEveryQueuedWrite() throws Exception {
        try (Jedis direct = JedisCacheTest.direct()) {
            direct.del("tx:gone", "tx:counter", "tx:hash");
            direct.set("tx:gone".getBytes(), new DefaultSerializable().encode("value"));
            direct.hset("tx:hash", "old", "1");
            JedisTransaction transaction = new JedisTransaction("trans");
            assertTrue(transaction.put("tx:key", "value"));
            assertTrue(transaction.put("tx:timed", "value", 100));
            assertTrue(transaction.remove("tx:gone"));
            // Queued commands have no result until commit, so the numeric calls and publish return
            // null.
            assertNull(transaction.incr("tx:counter"));
            assertNull(transaction.incrBy("tx:counter", 5));
            assertNull(transaction.expire("tx:counter", 50));
            assertNull(transaction.expireAt("tx:key", System.currentTimeMillis() + 200000));
            assertTrue(transaction.putMap("tx:hash", Collections.singletonMap("a", "1")));
            assertTrue(transaction.putMapElement("tx:hash", "b", "2"));
            assertTrue(transaction.delMapElement("tx:hash", "old"));
            assertNull(transaction.publish("tx:topic", "message"));
            // reads run beside the MULTI, on the data as committed so far, and leave it open
            assertEquals("value", transaction.get("tx:gone"));
            assertTrue(transaction.keyExists("tx:gone".getBytes()));
            assertEquals(Collections.singletonMap("old", "1"), transaction.getMap("tx:hash"));
            assertEquals("1", transaction.getElementValue("tx:hash", "old"));
            // Nothing queued is visible to the direct connection before commit.
            assertFalse(direct.exists("tx:key"));

            transaction.commit();
            assertTrue(direct.exists("tx:key"));
            // expireAt with now plus 200000 ms gives a TTL of about 200 s.
            assertTrue(direct.ttl("tx:key") > 100 && direct.ttl("tx:key") <= 200);
            assertTrue(direct.ttl("tx:timed") > 0);
            assertFalse(direct.exists("tx:gone"));
            // incr on the deleted counter gives 1, then incrBy 5 gives 6.
            assertEquals("6", direct.get("tx:counter"));
            assertTrue(direct.ttl("tx:counter") > 0);
            // The hash starts with "old", gains "a" and "b", then loses "old", leaving 2 fields.
            assertEquals(2, direct.hlen("tx:hash").longValue());
            assertFalse(direct.hexists("tx:hash", "old"));
            transaction.close();
        }
    }

    @Test
    public void rollbackDropsQueuedWrites() throws Exception {
        try (Jedis direct = JedisCacheTest.direct()) {
            direct.del("tx:dropped");
            JedisTransaction transaction = new JedisTransaction("trans");
            assertTrue(transaction.put("tx:dropped", "value"));
            transaction.rollback();
            assertFalse(direct.exists("tx:dropped"));
            transaction.close();
        }
    }

    @Test
    public void withoutTransactionEveryCallActsAtOnce() throws Exception {
        JedisTransaction transaction = new JedisTransaction("default");
        assertTrue(transaction.put("tx:direct", "value"));
        assertEquals("value", transaction.get("tx:direct"));
        assertTrue(transaction.remove("tx:direct"));
        // With no open transaction, commit and rollback must still run without throwing.
        transaction.commit();
        transaction.rollback();
    }
}
