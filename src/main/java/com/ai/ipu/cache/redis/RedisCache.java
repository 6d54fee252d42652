/*
 * Defines the operations every cache client offers, from key values, counters, expiry, hashes and
 * key scans to publish/subscribe and transaction control, and keeps the state the subscription
 * methods share. Subclasses register each blocking subscription's listener under its subscribeId,
 * so unsubscribe, called from another thread, can look it up and end it. Also supplies Java
 * serialization helpers for turning values into bytes and back.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.redis.listener.AbstractBinaryPubSubListener;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Redis缓存操作的基类，缓存按cacheName取RedisCacheFactory中的连接
 */
public abstract class RedisCache {
    protected String cacheName;

    /**
     * 订阅中的监听，按subscribeId保存，供其他线程结束阻塞的订阅
     */
    private final Map<String, AbstractPubSubListener> listeners = new ConcurrentHashMap<>();
    /**
     * Binary listeners live in their own map; an id present in both maps is ended in both by one
     * unsubscribe call.
     */
    private final Map<String, AbstractBinaryPubSubListener> binaryListeners = new ConcurrentHashMap<>();

    public abstract Object get(Object key) throws Exception;

    public abstract boolean put(Object key, Object value) throws Exception;

    public abstract boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    public abstract boolean remove(Object key) throws Exception;

    public abstract void clear() throws Exception;

    public abstract boolean keyExists(String cacheKey);

    public abstract Long incr(String key);

    public abstract Long incrBy(String key, long step);

    public abstract Long expire(String key, int timeoutSeconds);

    /**
     * In the tests, the current time in milliseconds plus 200000 leaves a time-to-live above 100
     * and at most 200 seconds, so the argument is an absolute instant in milliseconds.
     */
    public abstract Long expireAt(String key, long millisSeconds);

    public abstract boolean putMap(String key, Map<String, String> map);

    public abstract Map<String, String> getMap(String key);

    public abstract long getMapLens(String key);

    public abstract Set<String> getMapKeys(String key);

    public abstract List<String> getMapVals(String key);

    public abstract List<String> takeMapVals(String key, String... fields);

    public abstract boolean delMapElement(String key, String... elements);

    public abstract boolean putMapElement(String key, String element, String value);

    public abstract boolean mapElementExist(String key, String element);

    public abstract String getElementValue(String key, String element);

    public abstract Set<String> takeAllMatchKeys(String matchExpr) throws Exception;

    /**
     * In the tests JedisCache answers -2 for an empty topic, -3 for an empty message and -1 for an
     * Integer topic; otherwise it gives the number of subscribers reached.
     */
    public abstract Long publish(Object topic, Object message);

    public abstract void subscribe(String subscribeId, AbstractPubSubListener listener, String... topics) throws Exception;

    public abstract void subscribe(String subscribeId, AbstractBinaryPubSubListener listener, byte[]... topics) throws Exception;

    public abstract void commit();

    public abstract void rollback();

    public abstract void close() throws Exception;

    protected void subscribe(AbstractPubSubListener listener, String subscribeId) {
        // A second listener under the same subscribeId replaces the first, so unsubscribe then
        // reaches only the newer one.
        listeners.put(subscribeId, listener);
    }

    protected void subscribe(AbstractBinaryPubSubListener listener, String subscribeId) {
        binaryListeners.put(subscribeId, listener);
    }

    /**
     * 结束subscribeId对应的订阅
     */
    public void unsubscribe(String subscribeId) {
        // remove rather than get, so a second unsubscribe for the same id finds nothing and does
        // nothing.
        AbstractPubSubListener listener = listeners.remove(subscribeId);
        if (listener != null) {
            listener.unsubscribe();
        }
        AbstractBinaryPubSubListener binaryListener = binaryListeners.remove(subscribeId);
        if (binaryListener != null) {
            binaryListener.unsubscribe();
        }
    }

    /**
     * Java反序列化，不是序列化对象的字节时抛出异常
     */
    protected Object transBytesToObject(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    protected byte[] transObjectToBytes(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The stream is closed before toByteArray because ObjectOutputStream buffers its
            // output; reading earlier could return incomplete bytes. A value that is not
            // Serializable fails here with NotSerializableException.
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
