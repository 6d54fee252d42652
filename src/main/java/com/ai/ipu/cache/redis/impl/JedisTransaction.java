/*
 * Lifecycle of a transaction: construct (MULTI), queue writes, then commit or rollback, then
 * close. While transaction is set, each write queues a command and returns at once with null, true
 * or a check that a Response came back, never the command's reply. Reads meanwhile go through read
 * on a pooled connection of their own. keyExists also sends QUIT and closes the instance when its
 * read fails.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.RedisCacheFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

/**
 * When transactions are configured for cacheName, writes are queued in a MULTI on this
 * instance's Jedis connection, and reads run beside it. Otherwise every method delegates to
 * JedisCache.
 */
public class JedisTransaction extends JedisCache {

    /**
     * Null when transactions are off for the cache; it is set only in the constructor, so an
     * instance keeps one mode for its whole life.
     */
    protected Transaction transaction;

    public JedisTransaction(String cacheName) {
        super(cacheName);
        if(IpuCacheConfig.needTranscation(cacheName)) {
            // MULTI is sent at construction, so every command queued until commit or rollback
            // belongs to one transaction.
            transaction = getJedis().multi();
        }
    }

    // put
    @Override
    public boolean put(Object key, Object value) throws Exception {
        if(transaction == null) {
            return super.put(key, value);
        }

        Response<String> result = null;
        try {
            if(key instanceof String) {
                // String keys always have their value encoded here, with no serialization check;
                // get decodes them the same way.
                result = transaction.set(key.toString().getBytes(), serializer.encode(value));
            } else if(key instanceof byte[]) {
                // The value must be byte[], as it is cast directly.
                result = transaction.set((byte[])key, (byte[])value);
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        } catch(NullPointerException e) {
            // 判断key值
            if(key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        // The reply comes only at EXEC: true means the write is queued.
        return result != null;
    }

    // get
    @Override
    public Object get(Object key) throws Exception {
        if(transaction == null) {
            return super.get(key);
        }
        if(key instanceof String) {// 当key为String，认为是应用生成key
            // 判断key
            if(StringUtil.isEmpty((String)key)) {
                return null;
            }
            // EXISTS and GET both run outside the transaction, so a key put earlier in the same
            // uncommitted transaction is not seen: put("a", x) then get("a") before commit returns
            // null.
            if(keyExists((String)key)) {// 判断不存在时不抛错
                return serializer.decode(read(jedis -> jedis.get(key.toString().getBytes())));
            }
        } else if(key instanceof byte[]) {// 当key为byte[]，认为是系统产生key（byte）或是系统产生key（string）
            // byte[] keys come back as the stored bytes, undecoded.
            return read(jedis -> jedis.get((byte[])key));
        }
        return null;
    }

    // remove
    @Override
    public boolean remove(Object key) throws Exception {
        if(transaction == null) {
            return super.remove(key);
        }
        // Stays null for other key types, giving false.
        Response<Long> result = null;
        if(key instanceof String) {
            result = transaction.del((String)key);
        } else if(key instanceof byte[]) {
            result = transaction.del((byte[])key);
        }
        // True means only that DEL was queued, not that the key existed.
        return result != null;
    }

    // clear
    @Override
    public void clear() throws Exception {
        if(transaction == null) {
            super.clear();
        } else {
            // FLUSHDB is queued and empties the connection's whole database at EXEC.
            transaction.flushDB();
        }
    }

    // 判断是否存在key值
    @Override
    public boolean keyExists(String cacheKey) {
        if(transaction == null) {
            return super.keyExists(cacheKey);
        }
        try {
            // A disconnected transaction connection gives false without a read. If the read
            // throws, QUIT is sent and the instance closed, with errors from both ignored, and
            // false is returned.
            if(!getJedis().isConnected()) {
                return false;
            }
            return read(jedis -> jedis.exists(cacheKey));
        } catch(Exception e) {
            try {
                getJedis().quit();
            } catch(Exception e1) {
            }
            try {
                close();
            } catch(Exception e1) {
            }
            return false;
        }
    }

    // 判断是否存在key值
    @Override
    public boolean keyExists(byte[] cacheKey) {
        if(transaction == null) {
            return super.keyExists(cacheKey);
        }
        try {
            // Same handling as the String form: no read when disconnected, QUIT and close on a
            // failed read.
            if(!getJedis().isConnected()) {
                return false;
            }
            return read(jedis -> jedis.exists(cacheKey));
        } catch(Exception e) {
            try {
                getJedis().quit();
            } catch(Exception e1) {
            }
            try {
                close();
            } catch(Exception e1) {
            }
            return false;
        }
    }

    // incr
    @Override
    public Long incr(String key) {
        if(transaction == null) {
            return super.incr(key);
        }
        // A queued INCR has no value until EXEC, so null is returned; incrBy, expire, expireAt and
        // publish return null the same way when queued.
        transaction.incr(key);
        return null;
    }

    // incrBy
    @Override
    public Long incrBy(String key, long step) {
        if(transaction == null) {
            return super.incrBy(key, step);
        }
        transaction.incrBy(key, step);
        return null;
    }

    // expire
    @Override
    public Long expire(String key, int timeoutSeconds) {
        if(transaction == null) {
            return super.expire(key, timeoutSeconds);
        }
        transaction.expire(key, timeoutSeconds);
        return null;
    }

    // expireAt
    @Override
    public Long expireAt(String key, long millisSeconds) {
        if(transaction == null) {
            return super.expireAt(key, millisSeconds);
        }
        // Queues the same PEXPIREAT as the parent, in milliseconds.
        transaction.pexpireAt(key, millisSeconds);
        return null;
    }

    // 有效期的put
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        if(transaction == null) {
            return super.put(key, value, timeoutSeconds);
        }
        Response<String> result = null;
        try {
            if(key instanceof String) {
                result = transaction.setex(key.toString().getBytes(), timeoutSeconds, serializer.encode(value));
            } else if(key instanceof byte[]) {
                result = transaction.setex((byte[])key, timeoutSeconds, (byte[])value);
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        } catch(NullPointerException e) {
            // 判断key值
            if(key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        // True means the SETEX is queued; a failure would only show at EXEC.
        return result != null;
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        if(transaction == null) {
            return super.putMap(key, map);
        }
        // Reported true once queued; commit does not look at the HMSET reply.
        transaction.hmset(key, map);
        return true;
    }

    @Override
    public long getMapLens(String key) {
        if(transaction == null) {
            return super.getMapLens(key);
        }
        return read(jedis -> jedis.hlen(key));
    }

    @Override
    public Set<String> getMapKeys(String key) {
        if(transaction == null) {
            return super.getMapKeys(key);
        }
        Set<String> result = new TreeSet<>(new DescendingComparator());
        // Fields are read outside the transaction, then sorted in descending order.
        result.addAll(read(jedis -> jedis.hkeys(key)));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        if(transaction == null) {
            return super.getMapVals(key);
        }
        return read(jedis -> jedis.hvals(key));
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        if(transaction == null) {
            return super.takeMapVals(key, fields);
        }
        // keyExists runs outside the transaction too, and its false after a connection failure
        // gives an empty list here.
        if(keyExists(key)) {
            return read(jedis -> jedis.hmget(key, fields));
        } else {
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        if(transaction == null) {
            return super.delMapElement(key, elements);
        }
        // Always true once queued, unlike the count-based answer outside a transaction.
        transaction.hdel(key, elements);
        return true;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        if(transaction == null) {
            return super.putMapElement(key, element, value);
        }
        transaction.hset(key, element, value);
        return true;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        if(transaction == null) {
            return super.mapElementExist(key, element);
        }
        return read(jedis -> jedis.hexists(key, element));
    }

    @Override
    public Map<String, String> getMap(String key) {
        if(transaction == null) {
            return super.getMap(key);
        }
        return read(jedis -> jedis.hgetAll(key));
    }

    @Override
    public void close() throws Exception {
        // The transaction is closed before super.close, as it runs on the parent's connection.
        if(transaction != null) {
            transaction.close();
        }
        super.close();
    }

    @Override
    public Long publish(Object topic, Object message) {
        if(transaction == null) {
            return super.publish(topic, message);
        }
        // Same -2, -3 and -1 codes as a direct publish; a queued PUBLISH returns null.
        if(topic instanceof String) {
            // 判断key值
            if(StringUtil.isEmpty((String)topic)) {
                return -2L;
            }
            // 判断value值
            if(StringUtil.isEmpty((String)message)) {
                return -3L;
            }
            transaction.publish((String)topic, (String)message);
            return null;
        } else if(topic instanceof byte[]) {
            // 判断key值
            if(ArrayUtil.isEmpty((byte[])topic)) {
                return -2L;
            }
            // 判断value值
            if(ArrayUtil.isEmpty((byte[])message)) {
                return -3L;
            }
            transaction.publish((byte[])topic, (byte[])message);
            return null;
        }
        return -1L;
    }

    @Override
    public String getElementValue(String key, String element) {
        if(transaction == null) {
            return super.getElementValue(key, element);
        }
        // Two separate reads outside the transaction: HEXISTS, then HGET.
        if(mapElementExist(key, element)) {
            return read(jedis -> jedis.hget(key, element));
        }
        return null;
    }

    @Override
    public void commit() {
        // Without transactions there is nothing to commit. EXEC runs the queued commands and their
        // replies are not inspected.
        if(transaction != null) {
            transaction.exec();
        }
    }

    @Override
    public void rollback() {
        // DISCARD drops every queued command.
        if(transaction != null) {
            transaction.discard();
        }
    }

    /**
     * Replies on the transaction's connection come only at EXEC, so a read in a transaction runs
     * on another connection of the pool, outside the MULTI, and sees the data as committed.
     */
    private <T> T read(Function<Jedis, T> reader) {
        try(Jedis jedis = RedisCacheFactory.getPoolJedis(cacheName)) {
            return reader.apply(jedis);
        } catch(RuntimeException e) {
            throw e;
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
