/*
 * Maps the RedisCache operations onto a Redis cluster, one Redis command per call, such as SET,
 * SETEX, DEL, EXISTS, PUBLISH or the hash commands. Every call fetches the cluster client for
 * cacheName from RedisCacheFactory through getJedisCluster. The constructor reads two settings for
 * the cache: whether values are serialized, and which ISerializable class does it. put, get and
 * the timed put then choose a branch from the key and value types under those settings.
 * Transactions and clear are not supported. takeAllMatchKeys scans each cluster node in turn, and
 * each subscription uses a client of its own per subscribeId.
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

import org.apache.commons.collections4.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class JedisClusterCache extends RedisCache {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(JedisClusterCache.class);

    /**
     * Each instance keeps its own cache's serialization settings.
     */
    protected ISerializable serializer;

    /**
     * When true, String keys get an encoded value, and keys that are neither String nor byte[] are
     * encoded too; when false, only String/String and byte[]/byte[] pairs can be stored.
     */
    protected boolean needSerializable;

    /**
     * Both settings fall back when IpuCacheUtil throws: serialization is then on, and if
     * reflective instantiation fails DefaultSerializable is used. Boolean.parseBoolean gives false
     * for anything but "true" ignoring case, null included.
     */
    public JedisClusterCache(String cacheName) {
        this.cacheName = cacheName;
        String strNeedSerializable;
        try {
            strNeedSerializable = IpuCacheUtil.getNeedSerializable(cacheName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            strNeedSerializable = "true";
        }
        needSerializable = Boolean.parseBoolean(strNeedSerializable);

        String strSerializableClass;
        try {
            strSerializableClass = IpuCacheUtil.getSerializableClass(cacheName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            strSerializableClass = "true";
        }
        try {
            serializer = (ISerializable) ReflectUtil.newInstance(strSerializableClass);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            serializer = new DefaultSerializable();
        }
    }

    // put
    @Override
    public boolean put(Object key, Object value) throws Exception {
        // Stays empty unless a SET reply arrives, so the method reports true only for an OK reply.
        String result = "";
        try {
            // In serialized mode the String key is stored as its raw bytes in the default charset
            // and only the value, of any type, is encoded. get(String) relies on this layout.
            if ((key instanceof String) && (value instanceof String || needSerializable)) {
                if (needSerializable) {
                    result = getJedisCluster().set(key.toString().getBytes(), serializer.encode(value));
                } else {
                    result = getJedisCluster().set(key.toString(), value.toString());
                }
            } else if ((key instanceof byte[]) && (value instanceof byte[])) {
                // Raw byte pairs are stored unchanged whatever needSerializable says.
                result = getJedisCluster().set((byte[]) key, (byte[]) value);
            } else {
                if (!needSerializable) {// 不需要序列化时，key可以为String，也可以为byte[]，无法表示为Object
                    throw new IpuException("不序列化时，仅支持key、value为String和byte[]");
                } else {
                    // Both sides are encoded, e.g. an Integer key 7 is stored under
                    // serializer.encode(7), which get finds again by encoding the same key.
                    result = getJedisCluster().set(serializer.encode(key), serializer.encode(value));
                }
            }
        } catch (NullPointerException e) {
            // 判断key值
            if (key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        return "OK".equalsIgnoreCase(result);
    }

    // get
    @Override
    public Object get(Object key) throws Exception {
        // A String key is checked with EXISTS first, so a missing key gives null without reaching
        // the decoder; the read then uses the same byte or string form that put chose for this
        // setting.
        if (key instanceof String) {// 当key为String，认为是应用生成key
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            if (keyExists((String) key)) {// 判断不存在时不抛错
                if (needSerializable) {
                    return serializer.decode(getJedisCluster().get(key.toString().getBytes()));
                }
                return getJedisCluster().get(key.toString());
            }
        } else if (key instanceof byte[]) {// 当key为byte[]，认为是系统产生key（byte）或是系统产生key（string）
            // byte[] keys are read raw and transBytesToObject is tried; on any exception the raw
            // bytes are returned, so the caller may get either a decoded object or the stored
            // bytes.
            byte[] byteData = getJedisCluster().get((byte[]) key);
            if (byteData != null) {
                try {
                    return transBytesToObject(byteData);
                } catch (Exception e) {// 解析出现异常，则返回未解析byte
                    return byteData;
                }
            }
            return byteData;
        } else if (needSerializable) {
            // Other key types are read under the encoded key that put stores them with.
            return serializer.decode(getJedisCluster().get(serializer.encode(key)));
        }
        // Reached for a missing String key, and for other key types when serialization is off.
        return null;
    }

    // remove
    @Override
    public boolean remove(Object key) throws Exception {
        // -1 stays when the key type is neither String nor byte[]; DEL returns the number of keys
        // removed, so the result is true only when exactly one key was deleted.
        long result = -1;
        if (key instanceof String) {
            result = getJedisCluster().del((String) key);
        } else if (key instanceof byte[]) {
            result = getJedisCluster().del((byte[]) key);
        }
        return result == 1;
    }

    // clear
    @Override
    public void clear() throws Exception {
        // Every call throws, so callers must not rely on clearing a cluster cache.
        throw new Exception("集群不支持clear");
    }

    // 判断是否存在key值
    @Override
    public boolean keyExists(String cacheKey) {
        return getJedisCluster().exists(cacheKey);
    }

    // 判断是否存在key值
    public boolean keyExists(byte[] cacheKey) {
        return getJedisCluster().exists(cacheKey);
    }

    // incr
    @Override
    public Long incr(String key) {
        return getJedisCluster().incr(key);
    }

    // incrBy
    @Override
    public Long incrBy(String key, long step) {
        return getJedisCluster().incrBy(key, step);
    }

    // expire
    @Override
    public Long expire(String key, int timeoutSeconds) {
        return getJedisCluster().expire(key, timeoutSeconds);
    }

    // expireAt
    @Override
    public Long expireAt(String key, long millisSeconds) {
        // PEXPIREAT takes the time point in milliseconds, as the parameter is named.
        return getJedisCluster().pexpireAt(key, millisSeconds);
    }

    // 有效期的put
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        try {
            if ((key instanceof String) && (value instanceof String || needSerializable)) {
                if (needSerializable) {
                    result = getJedisCluster().setex(key.toString().getBytes(), timeoutSeconds, serializer.encode(value));
                } else {
                    result = getJedisCluster().setex(key.toString(), timeoutSeconds, value.toString());
                }
            } else if ((key instanceof byte[]) && (value instanceof byte[])) {
                result = getJedisCluster().setex((byte[]) key, timeoutSeconds, (byte[]) value);
            } else {
                // 当key类型不为String和byte[]，尝试进行序列化
                result = getJedisCluster().setex(transObjectToBytes(key), timeoutSeconds, transObjectToBytes(value));
            }
        } catch (NullPointerException e) {
            // 判断key值
            if (key == null || "".equals(key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // HMSET replies OK on success.
        String result = getJedisCluster().hmset(key, map);
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public long getMapLens(String key) {
        return getJedisCluster().hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // DescendingComparator gives reverse natural order, e.g. fields {a, c, b} come back as [c,
        // b, a].
        Set<String> result = new TreeSet<>(new DescendingComparator());
        result.addAll(getJedisCluster().hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        return getJedisCluster().hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // A missing hash gives an empty list rather than HMGET's list of nulls, one per field.
        if (keyExists(key)) {
            return getJedisCluster().hmget(key, fields);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = getJedisCluster().hdel(key, elements);
        // HDEL returns the count removed: true when any field was removed.
        return result > 0L;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        // HSET returns 1 for a new field and 0 when it overwrites one: either way the value is
        // stored.
        getJedisCluster().hset(key, element, value);
        return true;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return getJedisCluster().hexists(key, element);
    }

    /**
     * Swapping the operands reverses String natural order.
     */
    class DescendingComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    /**
     * This instance holds no connection of its own; every command asks the factory for the cluster
     * client.
     */
    @Override
    public void close() throws Exception {
    }

    @Override
    public Long publish(Object topic, Object message) {
        // Return codes are -2 for an empty topic, -3 for an empty message and -1 for a topic that
        // is neither String nor byte[]; otherwise PUBLISH's count of receiving subscribers. The
        // message is cast to the topic's type, so it must match it.
        if (topic instanceof String) {
            // 判断key值
            if (StringUtil.isEmpty((String) topic)) {
                return -2L;
            }
            // 判断value值
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            return getJedisCluster().publish((String) topic, (String) message);
        } else if (topic instanceof byte[]) {
            // 判断key值
            if (ArrayUtil.isEmpty((byte[]) topic)) {
                return -2L;
            }
            // 判断value值
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            return getJedisCluster().publish((byte[]) topic, (byte[]) message);
        }
        return -1L;
    }

    @Override
    public void subscribe(String subscribeId, AbstractPubSubListener listener, String... topics) throws Exception {
        // The listener is registered with the parent under subscribeId before SUBSCRIBE, because
        // Jedis's subscribe blocks this thread until the listener unsubscribes.
        JedisCluster subJedisCluster = RedisCacheFactory.getJedisClusterBySubscribeId(cacheName, subscribeId);
        super.subscribe(listener, subscribeId);
        subJedisCluster.subscribe(listener, topics);
    }

    @Override
    public String getElementValue(String key, String element) {
        // HEXISTS runs first, so a missing field or hash gives null, at the cost of a second round
        // trip.
        if (mapElementExist(key, element)) {
            return getJedisCluster().hget(key, element);
        }
        return null;
    }

    @Override
    public void commit() {
        // 不支持事务
    }

    @Override
    public void rollback() {
        // 不支持事务
    }

    /**
     * 扫描集群中所有节点，返回与表达式匹配的key
     */
    @Override
    public Set<String> takeAllMatchKeys(String matchExpr) throws Exception {
        // Empty and "*" patterns are refused, so a listing of every key cannot be requested.
        if (StringUtil.isEmpty(matchExpr)) {
            throw new IpuException("入参错误，不能为空！");
        }
        if ("*".equals(matchExpr)) {
            throw new IpuException("入参错误，不能为*！");
        }
        ScanParams scanParams = new ScanParams();
        scanParams.match(matchExpr);
        // COUNT is only a hint for how many keys each SCAN step examines, not a limit on the
        // result.
        scanParams.count(100);

        Set<String> keys = new HashSet<>();

        // Each node pool in the cluster client's map is scanned in turn, and the keys are merged
        // into a HashSet, so a key reported by more than one node appears once.
        getJedisCluster().getClusterNodes().values().stream().forEach(pool -> {
            boolean done = false;
            String cursor = ScanParams.SCAN_POINTER_START;

            // try-with-resources returns the node connection to its pool when that node's scan
            // ends or fails.
            try (Jedis jedisNode = pool.getResource()) {
                while (!done) {
                    ScanResult<String> resp = jedisNode.scan(cursor, scanParams);
                    List<String> result = resp.getResult();
                    keys.addAll(result);
                    if (CollectionUtils.isNotEmpty(result)) {
                        for (String key : result) {
                            System.out.println(key);
                        }
                    }
                    // A node's scan is complete when the server returns the start cursor "0"
                    // again.
                    cursor = resp.getCursor();
                    if (ScanParams.SCAN_POINTER_START.equals(cursor)) {
                        done = true;
                    }
                }
            }
        });

        return keys;
    }

    /**
     * A factory failure fails the caller with its cause.
     */
    private JedisCluster getJedisCluster() {
        try {
            return RedisCacheFactory.getJedisCluster(cacheName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void subscribe(String subscribeId, AbstractBinaryPubSubListener listener, byte[]... topics) throws Exception {
        // Same order as the String subscribe: the listener is registered before the blocking
        // SUBSCRIBE starts.
        JedisCluster subJedisCluster = RedisCacheFactory.getJedisClusterBySubscribeId(cacheName, subscribeId);
        super.subscribe(listener, subscribeId);
        subJedisCluster.subscribe(listener, topics);
    }

    @Override
    public Map<String, String> getMap(String key) {
        // HGETALL gives an empty map for a missing key.
        return getJedisCluster().hgetAll(key);
    }
}
