/*
 * JedisCache runs cache, hash, counter, expiry, key-scan and publish/subscribe commands against
 * one Redis node, asking RedisCacheFactory for a Jedis connection by cacheName on every call. The
 * constructor reads this cache's settings once: whether values are serialized and which
 * ISerializable does it. Plain get, put, remove, incr and expire calls pick their form from the
 * key's type and that flag. A String key goes as raw bytes with encoded values when serializing,
 * or as plain strings when not, byte[] passes through, and other key types need serialization.
 * Hash methods always use String commands, and subscribe blocks on a separate connection per
 * subscribeId.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractBinaryPubSubListener;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Redis缓存操作类,只适用于在单机环境下对Jedis单节点的操作
 */
public class JedisCache extends RedisCache {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(JedisCache.class);
    /**
     * Each instance keeps its own cache's settings.
     */
    protected ISerializable serializer;
    /**
     * Chooses between the byte-array command forms with serializer-encoded values (true) and the
     * plain String command forms (false) in get, put, remove, keyExists, incr, incrBy, expire and
     * expireAt.
     */
    protected boolean needSerializable;

    /**
     * Settings are looked up by cacheName, so two instances with different names can serialize
     * differently; the constructor makes no Redis call.
     */
    public JedisCache(String cacheName) {
        this.cacheName = cacheName;
        String strNeedSerializable;
        try {
            strNeedSerializable = IpuCacheUtil.getNeedSerializable(cacheName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            strNeedSerializable = "true";
        }
        // parseBoolean gives true only for "true" in any letter case, so a null or any other
        // configured text turns serialization off, while a failed lookup turns it on.
        needSerializable = Boolean.parseBoolean(strNeedSerializable);

        String strSerializableClass;
        try {
            strSerializableClass = IpuCacheUtil.getSerializableClass(cacheName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            strSerializableClass = "true";
        }
        // When instantiating the configured class throws, DefaultSerializable is used, so
        // serializer is never left null after construction.
        try {
            serializer = (ISerializable) ReflectUtil.newInstance(strSerializableClass);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            serializer = new DefaultSerializable();
        }
    }

    /**
     * 获取缓存
     *
     * @param key key
     * @return Object 返回缓存的数据
     */
    @Override
    public Object get(Object key) throws Exception {
        // An empty String key returns null without a Redis call; a String key is read only after
        // keyExists, which checks the same byte or String form that put writes.
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            if (keyExists((String) key)) {
                if (needSerializable) {
                    return serializer.decode(getJedis().get(key.toString().getBytes()));
                }
                return getJedis().get(key.toString());
            }
        } else if (key instanceof byte[]) {
            // GET returns null for a missing key; existing bytes are turned into an object by
            // transBytesToObject, and are returned unchanged if that conversion throws.
            byte[] byteData = getJedis().get((byte[]) key);
            if (byteData != null) {
                try {
                    return transBytesToObject(byteData);
                } catch (Exception e) {
                    return byteData;
                }
            }
            return byteData;
        } else {
            // Keys of any other type are encoded with the serializer; without serialization they
            // cannot be looked up and null is returned.
            if (needSerializable) {
                return serializer.decode(getJedis().get(serializer.encode(key)));
            }
        }
        return null;
    }


    /**
     * 新增或更新缓存
     *
     * @param key   key
     * @param value value
     * @return boolean 是否更新或新增成功 true 更新或新增成功 false 新增或更新失败
     */
    @Override
    public boolean put(Object key, Object value) throws Exception {
        // Starts as "" so that a caught NullPointerException leaves the result unequal to "OK" and
        // the method returns false.
        String result = "";
        try {
            // A String key is stored as its raw bytes, as get(String) reads it. Unserialized, only
            // a String value may go with it.
            if (key instanceof String && (value instanceof String || needSerializable)) {
                // 如果是String类型，则直接使用
                if (needSerializable) {
                    result = getJedis().set(key.toString().getBytes(), serializer.encode(value));
                } else {
                    result = getJedis().set(key.toString(), value.toString());
                }
            } else if (key instanceof byte[] && value instanceof byte[]) {
                // 如果是二进制，则直接使用
                result = getJedis().set((byte[]) key, (byte[]) value);
            } else {
                // Example: key "a" with value Integer 5 and serialization off matches no earlier
                // branch and is rejected here; with serialization on it takes the first branch
                // instead.
                if (!needSerializable) {
                    throw new IpuException("不序列化时，仅支持key、value为String和byte[]");
                }
                result = getJedis().set(serializer.encode(key), serializer.encode(value));
            }
        } catch (NullPointerException e) {
            // A null or empty key is reported with the key message before the value message; a
            // null value alone reports only the value message.
            if (key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        // Jedis SET answers "OK" on success, so any other reply, or none, gives false.
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * 移除缓存
     *
     * @param key key
     * @return boolean 是否移除成功 true 移除成功 false 移除失败
     */
    @Override
    public boolean remove(Object key) throws Exception {
        // Stays -1 for a non-String, non-byte[] key when serialization is off, so such a key
        // yields false without touching Redis.
        long result = -1;
        if (key instanceof String) {
            if (needSerializable) {
                result = getJedis().del(key.toString().getBytes());
            } else {
                result = getJedis().del((String) key);
            }
        } else if (key instanceof byte[]) {
            result = getJedis().del((byte[]) key);
        } else {
            if (needSerializable) {
                result = getJedis().del(serializer.encode(key));
            }
        }

        // DEL returns how many keys it removed; with one key that is 1 when it existed and 0 when
        // it did not.
        return result == 1;
    }

    @Override
    public void clear() throws Exception {
        // FLUSHDB empties the whole selected Redis database, not only keys written through this
        // cache.
        getJedis().flushDB();
    }

    /**
     * 查看是否存在key值
     *
     * @param cacheKey cacheKey
     * @return boolean
     */
    @Override
    public boolean keyExists(String cacheKey) {
        // Only the unserialized path checks isConnected first; when disconnected and unserialized
        // it falls through to return false.
        try {
            if (getJedis().isConnected() && !needSerializable) {
                return getJedis().exists(cacheKey);
            }
            if (!needSerializable) {
                return false;
            }
            return getJedis().exists(cacheKey.getBytes());
        } catch (Exception e) {
            // Any failure sends QUIT and then close(), ignoring errors from both, and reports the
            // key as absent rather than throwing.
            try {
                getJedis().quit();
            } catch (Exception e2) {
                //do nothing
            }
            try {
                this.close();
            } catch (Exception e2) {
                return false;
            }
            return false;

        }
    }

    /**
     * Unlike the String overload, this check does not depend on needSerializable, so byte[] keys
     * work in both modes.
     */
    public boolean keyExists(byte[] cacheKey) {
        try {
            if (!getJedis().isConnected()) {
                return false;
            }
            return getJedis().exists(cacheKey);
        } catch (Exception e) {
            try {
                getJedis().quit();
            } catch (Exception e2) {
                //do nothing
            }
            try {
                this.close();
            } catch (Exception e2) {
                return false;
            }
            return false;
        }
    }

    /**
     * 自增1，并返回自增后的结果
     *
     * @param key 键
     * @return 自增后的值，如果key不存在，则返回1
     */
    @Override
    public Long incr(String key) {
        // The key takes the same byte form put uses when serializing, so the counter lives under
        // the same Redis key; INCR starts a missing key at 0, giving 1.
        if (needSerializable) {
            return getJedis().incr(key.getBytes());
        }
        return getJedis().incr(key);
    }

    /**
     * 增加step,并返回自增后的结果
     *
     * @param key  键
     * @param step 增加的步长
     * @return 同incr(String key)
     */
    @Override
    public Long incrBy(String key, long step) {
        // Example: on a missing key incrBy(key, 5) returns 5, and a second call returns 10.
        if (needSerializable) {
            return getJedis().incrBy(key.getBytes(), step);
        }
        return getJedis().incrBy(key, step);
    }

    /**
     * 对key设置超时时间，但没有实际删除数据的操作
     *
     * @param key            键
     * @param timeoutSeconds 超时时间，单位：秒
     * @return 如果key已经设置了过期时间，则覆盖旧的过期时间，返回1；
     * 如果key不存在，则返回0
     */
    @Override
    public Long expire(String key, int timeoutSeconds) {
        // EXPIRE only sets a lifetime; Redis removes the key itself once the given seconds have
        // passed.
        if (needSerializable) {
            return getJedis().expire(key.getBytes(), timeoutSeconds);
        }
        return getJedis().expire(key, timeoutSeconds);
    }

    /**
     * 对key设置过期的时间点，到时间后，数据将自动删除
     *
     * @param key           键
     * @param millisSeconds 过期的时间点
     * @return 如果key已经设置了过期时间，则覆盖旧的过期时间，返回1；
     * 如果key不存在，则返回0
     */
    @Override
    public Long expireAt(String key, long millisSeconds) {
        if (needSerializable) {
            // PEXPIREAT takes the time point in milliseconds, as the parameter is named.
            return getJedis().pexpireAt(key.getBytes(), millisSeconds);
        }
        return getJedis().pexpireAt(key, millisSeconds);
    }

    /**
     * 新增或更新缓存
     *
     * @param key            key
     * @param value          value
     * @param timeoutSeconds 过期时间，时间单位：秒
     * @return boolean 是否更新或新增成功 true 更新或新增成功 false 新增或更新失败
     */
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        // Same type dispatch, results and NullPointerException handling as put(key, value), but
        // SETEX also sets the expiry in seconds in the same command.
        String result = "";
        try {
            if (key instanceof String && (value instanceof String || needSerializable)) {
                // 如果是String类型，则直接使用
                if (needSerializable) {
                    result = getJedis().setex(key.toString().getBytes(), timeoutSeconds, serializer.encode(value));
                } else {
                    result = getJedis().setex(key.toString(), timeoutSeconds, value.toString());
                }
            } else if (key instanceof byte[] && value instanceof byte[]) {
                // 如果是二进制，则直接使用
                result = getJedis().setex((byte[]) key, timeoutSeconds, (byte[]) value);
            } else {
                if (!needSerializable) {
                    throw new IpuException("不序列化时，仅支持key、value为String和byte[]");
                }
                result = getJedis().setex(serializer.encode(key), timeoutSeconds, serializer.encode(value));
            }
        } catch (NullPointerException e) {
            if (key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * 将一个Map对象string类型对象存入Redis【Map中存入的key-value不能为空】
     *
     * @param key 将map对象存入Redis中
     */
    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // HMSET replies "OK" on success; the key is always the plain String form, whatever
        // needSerializable says.
        String result = getJedis().hmset(key, map);
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据key获取在redis中保存的map对象的大小
     */
    @Override
    public long getMapLens(String key) {
        // HLEN returns 0 when the key does not exist.
        return getJedis().hlen(key);
    }

    /**
     * 根据key获取Map中的所有keys，按降序排列
     */
    @Override
    public Set<String> getMapKeys(String key) {
        // Example: fields "a", "c", "b" come back ordered "c", "b", "a".
        Set<String> result = new TreeSet<>(new DescendingComparator());
        result.addAll(getJedis().hkeys(key));
        return result;
    }

    /**
     * 根据key获取Map中的所有values
     */
    @Override
    public List<String> getMapVals(String key) {
        return getJedis().hvals(key);
    }


    /**
     * 根据key获取指定的多个字段的值
     */
    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // The existence check follows needSerializable while HMGET always uses the String key; a
        // missing key gives an empty list, and each missing field gives a null entry.
        if (keyExists(key)) {
            return getJedis().hmget(key, fields);
        }
        return new ArrayList<String>();
    }

    @Override
    public Map<String, String> getMap(String key) {
        // HGETALL returns an empty map when the key does not exist.
        return getJedis().hgetAll(key);
    }

    /**
     * 根据key,删除指定的字段
     */
    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = getJedis().hdel(key, elements);
        // HDEL returns the number of fields removed: true when any of them was removed.
        return result > 0;
    }

    /**
     * @param key     Map对象的键值
     * @param element map中元素的key
     * @param value   map中元素的值
     */
    @Override
    public boolean putMapElement(String key, String element, String value) {
        // HSET returns 1 for a new field and 0 when it overwrites one: either way the value is
        // stored.
        getJedis().hset(key, element, value);
        return true;
    }

    /**
     * 判断map元素是否在map对象中
     */
    @Override
    public boolean mapElementExist(String key, String element) {
        // HEXISTS is false both for a missing key and for a missing field.
        return getJedis().hexists(key, element);
    }

    /**
     * Example: compare("a", "b") evaluates "b".compareTo("a"), a positive number, so "b" sorts
     * before "a".
     */
    class DescendingComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    /**
     * 关闭资源缓存池
     */
    @Override
    public void close() throws Exception {
        // The connection to close is fetched again by cacheName from the factory; with an empty
        // cacheName nothing is closed.
        if (!StringUtil.isEmpty(this.cacheName)) {
            RedisCacheFactory.closeJedis(RedisCacheFactory.takeJedis(cacheName));
        }
    }

    @Override
    public Long publish(Object topic, Object message) {
        // Return codes: -1 for a topic that is neither String nor byte[], -2 for an empty topic,
        // -3 for an empty message, otherwise the receiver count reported by PUBLISH; the message
        // is cast to the topic's type.
        if (topic instanceof String) {
            if (StringUtil.isEmpty((String) topic)) {
                return -2L;
            }
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            return getJedis().publish((String) topic, (String) message);
        } else if (topic instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) topic)) {
                return -2L;
            }
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            return getJedis().publish((byte[]) topic, (byte[]) message);
        } else {
            return -1L;
        }
    }

    @Override
    public void subscribe(String subscribeId, AbstractPubSubListener listener, String... topics) throws Exception {
        // The listener is registered with the superclass under subscribeId before the blocking
        // call, so it is known while the subscription runs.
        Jedis subJedis = RedisCacheFactory.getJedisBySubscribeId(cacheName, subscribeId);
        super.subscribe(listener, subscribeId);
        // Jedis subscribe blocks until the listener unsubscribes, so the connection is closed only
        // after that, or when the subscription fails.
        try {
            subJedis.subscribe(listener, topics);
        } finally {
            subJedis.close();
        }
    }

    @Override
    public void subscribe(String subscribeId, AbstractBinaryPubSubListener listener, byte[]... topics) throws Exception {
        // Binary twin of the String subscribe, with the same order of registration, blocking and
        // closing.
        Jedis subJedis = RedisCacheFactory.getJedisBySubscribeId(cacheName, subscribeId);
        super.subscribe(listener, subscribeId);
        try {
            subJedis.subscribe(listener, topics);
        } finally {
            subJedis.close();
        }
    }

    @Override
    public String getElementValue(String key, String element) {
        // HEXISTS then HGET makes two Redis calls; an absent field or key gives null.
        if (mapElementExist(key, element)) {
            return getJedis().hget(key, element);
        }
        return null;
    }

    /**
     * Commands run and take effect immediately, so there is nothing to commit here.
     */
    @Override
    public void commit() {
    }

    /**
     * Nothing is buffered, so a rollback has nothing to undo.
     */
    @Override
    public void rollback() {
    }


    @Override
    public Set<String> takeAllMatchKeys(String matchExpr) throws Exception {
        // Empty and bare "*" patterns are rejected with IpuException before any scan starts.
        if (StringUtil.isEmpty(matchExpr)) {
            throw new IpuException("入参错误，不能为空！");
        }

        if ("*".equals(matchExpr)) {
            throw new IpuException("入参错误，不能为*！");
        }
        ScanParams scanParams = new ScanParams();
        scanParams.match(matchExpr);
        // COUNT is only a hint of how many keys each SCAN step examines, not a limit on the total
        // returned.
        scanParams.count(100);
        String cursor = ScanParams.SCAN_POINTER_START;
        Set<String> keys = new HashSet<>();
        // The cursor starts at "0" and the loop ends when Redis hands back "0"; the HashSet
        // absorbs keys that SCAN may report more than once.
        do {
            ScanResult<String> scanResult = getJedis().scan(cursor, scanParams);
            keys.addAll(scanResult.getResult());
            cursor = scanResult.getCursor();
        } while (!ScanParams.SCAN_POINTER_START.equals(cursor));

        return keys;
    }


    /**
     * 获取Jedis实例对象
     */
    protected Jedis getJedis() {

        // Each call asks the factory afresh, so a method that calls getJedis several times
        // performs several lookups by cacheName.
        try {
            // A connection that cannot be obtained fails the caller with the cause.
            return RedisCacheFactory.getJedis(cacheName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
