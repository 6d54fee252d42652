/*
 * Resolves Redis connection settings for a named cache and builds a Jedis pool config from them.
 * Spring creates the component, injects an IpuCacheYml, and init stores the instance in a static
 * field so the static getters can reach it. Most getters use the yml values only when the yml has
 * both a non-blank cache name and a non-blank server list; otherwise they read the named cache's
 * attributes from IpuCacheConfig, some with a default from IpuCacheConstant. getServers and
 * createPoolConfig build on these getters, so the yml values take effect only after init has run.
 */
package com.ai.ipu.cache.util;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.config.IpuCacheYml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jsoup.helper.StringUtil;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

@Component
public class IpuCacheUtil {

    /**
     * Injected by Spring; while it is null, every getter takes the IpuCacheConfig branch.
     */
    @Resource
    IpuCacheYml ipuCacheYml;

    /**
     * Setting the yml on an instance affects the static getters only if that instance is the one
     * init stored.
     */
    public void setIpuCacheYml(IpuCacheYml ipuCacheYml) {
        this.ipuCacheYml = ipuCacheYml;
    }

    /**
     * Shared by all static getters; stays null until init runs, and if several instances are
     * initialised, the last one wins.
     */
    private static IpuCacheUtil ipuCacheUtil;

    /**
     * Runs after injection, publishing this bean so that static callers see the injected yml.
     */
    @PostConstruct
    public void init() {
        ipuCacheUtil = this;
    }

    /**
     * Unlike the other getters, this checks only the yml cache name and not the server list, so a
     * yml with a name but no servers still supplies the name here.
     */
    public static String getCacheName() throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())) {
            return ipuCacheUtil.ipuCacheYml.getCacheName();
        } else {
            return IpuCacheConstant.DEFAULT_CONN_NAME; //返回default
        }
    }

    /**
     * pool总连接数
     *
     * @return
     * @throws Exception
     */
    public static String getPoolSize(String cacheName) throws Exception {
        // When this condition holds, the cacheName argument is ignored: with a yml name "a" and
        // servers "hostA:7000", getPoolSize("b") still returns the yml pool size.
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            // May be blank or null; createPoolConfig then keeps DEFAULT_POOL_SIZE.
            return ipuCacheUtil.ipuCacheYml.getPoolSize();
        } else {
            // Falls back to the "poolSize" attribute of the named cache, with no default applied
            // here.
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.POOL_SIZE);
        }
    }

    /**
     * 控制一个pool最多有多少个状态为idle(空闲的)的jedis实例
     *
     * @return
     * @throws Exception
     */
    public static String getMaxIdle(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getMaxIdle();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MAX_IDLE);
        }
    }

    /**
     * 控制一个pool最少有多少个状态为idle(空闲的)的jedis实例
     *
     * @return
     * @throws Exception
     */
    public static String getMinIdle(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getMinIdle();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MIN_IDLE);
        }
    }

    /**
     * 异常超时时间
     *
     * @return
     * @throws Exception
     */
    public static String getSoTimeout(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getSoTimeout();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.SO_TIMEOUT);
        }
    }

    /**
     * 连接超时时间
     *
     * @return
     * @throws Exception
     */
    public static String getConnTimeout(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getConnTimeout();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.CONN_TIMEOUT);
        }
    }

    /**
     * 未连接成功的时候，重试次数
     *
     * @return
     * @throws Exception
     */
    public static String getMaxAttempts(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getMaxAttempts();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.MAX_ATTEMPS);
        }
    }

    /**
     * 认证密码
     *
     * @return
     * @throws Exception
     */
    public static String getAuth(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            // Returned as is; a blank value is not replaced.
            return ipuCacheUtil.ipuCacheYml.getAuth();
        } else {
            return IpuCacheConfig.getCacheAttr(cacheName, IpuCacheConstant.Redis.AUTH);
        }
    }


    public static String getCacheType(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getCacheType();
        } else {
            // The cache type comes from a dedicated IpuCacheConfig method rather than an attribute
            // key.
            return IpuCacheConfig.getCacheType(cacheName);
        }
    }

    public static String getClientType(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getClientType();
        } else {
            // A cache with no clientType attribute is treated as plain Jedis.
            return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.CLIENT_TYPE,
                    IpuCacheConstant.ClientType.JEDIS_CLIENT);
        }
    }

    /**
     * 获取哨兵名称
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static String getMasterName(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
                && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getMasterName();
        } else {
            return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.MASTER_NAME,
                    IpuCacheConstant.RedisConstant.DEFAULT_MASTER_NAME);
        }
    }

    /**
     * 获取是否需要序列化的标识
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static String getNeedSerializable(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
                && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getNeedSerializable();
        } else {
            return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.NEED_SERIALIZABLE,
                    IpuCacheConstant.RedisConstant.DEFAULT_NEED_SERIALIZABLE);
        }
    }

    /**
     * 获取自定义序列化工具类
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static String getSerializableClass(String cacheName) throws Exception {
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName()) &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            return ipuCacheUtil.ipuCacheYml.getSerializableClass();
        } else {
            return IpuCacheConfig.getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.SERIALIZABLE_CLASS,
                    IpuCacheConstant.RedisConstant.DEFAULT_SERIALIZABLE_CLASS);
        }
    }


    /**
     * 得到缓存 redis的服务器地址和端口
     *
     * @return
     * @throws Exception
     */
    public static List<Map<String, String>> getServers(String cacheName) throws Exception {
        // Both branches feed the single emptiness check at the end, so callers either get at least
        // one entry or an exception.
        List<Map<String, String>> clusterList = null;
        if (ipuCacheUtil != null && ipuCacheUtil.ipuCacheYml != null &&
                !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getCacheName())
                && !StringUtil.isBlank(ipuCacheUtil.ipuCacheYml.getServerIps())) {
            clusterList = new ArrayList<Map<String, String>>();
            String strServerIp = ipuCacheUtil.ipuCacheYml.getServerIps();
            // Each comma-separated entry is "host:port" or bare "host"; entries are not trimmed,
            // so spaces around commas stay in the host or port.
            String[] serverIps = strServerIp.split(",");
            for (int i = 0; i < serverIps.length; i++) {
                Map<String, String> map = new HashMap<>();
                // For example, "hostA:7000,hostB" yields {ip=hostA, port=7000} and {ip=hostB,
                // port=6379}, the Jedis default port; any text after a second colon is ignored.
                String[] servers = serverIps[i].split(":");
                map.put(IpuCacheConstant.Redis.IP, servers[0]);
                if (servers.length == 1) {
                    map.put(IpuCacheConstant.Redis.PORT, String.valueOf(Protocol.DEFAULT_PORT));
                } else {
                    map.put(IpuCacheConstant.Redis.PORT, servers[1]);
                }
                clusterList.add(map);
            }
        } else {
            clusterList = IpuCacheConfig.getCacheServers(cacheName);
        }
        // A server string made only of commas, such as ",,", is not blank but splits into no
        // entries, so it ends up here and raises the exception.
        if (null != clusterList && !clusterList.isEmpty()) {
            return clusterList;
        } else {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }
    }

    /**
     * 初始化JedisPoolConfig
     *
     * @return
     * @throws Exception
     */

    public static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
        // Defaults from RedisConstant are replaced only by non-blank resolved strings; a
        // non-numeric value such as "10 " makes Integer.parseInt throw NumberFormatException.
        JedisPoolConfig config = new JedisPoolConfig();
        // 连接耗尽时是否阻塞, false报异常, ture阻塞直到超时, 默认true
        config.setBlockWhenExhausted(false);
        int poolSize = IpuCacheConstant.RedisConstant.DEFAULT_POOL_SIZE;
        int maxIdle = IpuCacheConstant.RedisConstant.DEFAULT_MAX_IDLE;
        int minIdle = IpuCacheConstant.RedisConstant.DEFAULT_MIN_IDLE;
        String strPoolSize = getPoolSize(cacheName);
        String strMaxIdle = getMaxIdle(cacheName);
        String strMinIdle = getMinIdle(cacheName);
        if (!StringUtil.isBlank(strPoolSize)) {
            poolSize = Integer.parseInt(strPoolSize);
        }
        if (!StringUtil.isBlank(strMaxIdle)) {
            maxIdle = Integer.parseInt(strMaxIdle);
        }
        if (!StringUtil.isBlank(strMinIdle)) {
            minIdle = Integer.parseInt(strMinIdle);
        }

        // With blocking disabled above, a borrow from a pool already holding poolSize connections
        // fails at once rather than waiting.
        config.setMaxTotal(poolSize); // 连接池总数(达到上限抛异常)
        config.setMaxIdle(maxIdle); // 连接池 "空闲" 连接数（超过部分会被回收）
        config.setMinIdle(minIdle); // 连接池 "空闲" 保持的最小连接数
        config.setMaxWaitMillis(IpuCacheConstant.RedisConstant.DEFAULT_MAX_WAIT_MILLIS); // 连接池最大阻塞等待时间
        // The evictor runs every 30000 ms, tests up to 10 idle connections per run, and treats
        // those idle for over 60000 ms as evictable.
        config.setTimeBetweenEvictionRunsMillis(IpuCacheConstant.RedisConstant.DEFAULT_TIME_BETWEEN_EVICTION); // 失效连接的回收器间隔 毫秒(不设的话，只有在获取的时候校验，获取会变慢)
        config.setNumTestsPerEvictionRun(IpuCacheConstant.RedisConstant.DEFAULT_NUM_TESTS_PER_EVICTION); // 回收扫描连接数
        config.setMinEvictableIdleTimeMillis(IpuCacheConstant.RedisConstant.DEFAULT_MIN_EVICTABLE_IDLE); // 空闲连接多久后会被回收

        // 连接校验， 如果设置多久回收一次，这些不该设true，坏处：会影响效率
        config.setTestOnBorrow(false); // 获取连接的时候检查有效性, 默认false
        config.setTestOnReturn(false); // 归还连接的时候检查有效性, 默认false
        // Idle validation happens inside the evictor runs set up above, which is why borrow and
        // return can skip their own checks.
        config.setTestWhileIdle(true); // 空闲时检查有效性, 默认false, 建议开启

        return config;
    }

}
