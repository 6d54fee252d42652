/*
 * Checks that IpuCacheUtil resolves per-cache settings from the XML resource, falls back to
 * IpuCacheConstant defaults for blank ones, and lets properties from a Spring environment take
 * over. Each yml test builds a context whose highest-priority property source is the given
 * Properties, scans the library package so the yml component is injected, and closes the context
 * at the end; the After method then restores the no-yml state for the next test.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.util.IpuCacheConstant;
import com.ai.ipu.cache.util.IpuCacheUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Jobs 1 and 2: settings from ipu-cache.xml, and from a Spring application's yml.
 */
public class IpuCacheUtilTest {

    /** Leaves IpuCacheUtil's registered bean as a test found it: no yml. */
    @After
    public void dropYml() {
        // Built with new, not by Spring, so the instance carries no injected values when init
        // runs.
        new IpuCacheUtil().init();
    }

    private static AnnotationConfigApplicationContext context(Properties yml) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these properties ahead of system properties and environment variables, so
        // they win every conflict.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("yml", yml));
        context.scan("com.ai.ipu.cache");
        context.refresh();
        return context;
    }

    private static Properties yml(String... keyValues) {
        Properties properties = new Properties();
        // Arguments are key, value pairs, e.g. yml("cacheName", "app") sets
        // ipu.cache.cacheName=app; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty("ipu.cache." + keyValues[i], keyValues[i + 1]);
        }
        return properties;
    }

    @Test
    public void settingsComeFromXmlPerCacheName() throws Exception {
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig("settings");
        // The settings cache is expected to carry poolSize 4, maxIdle 3 and minIdle 2, mapped onto
        // maxTotal, maxIdle and minIdle of the pool config.
        assertEquals(4, config.getMaxTotal());
        assertEquals(3, config.getMaxIdle());
        assertEquals(2, config.getMinIdle());
        assertEquals("JedisSentinel", IpuCacheUtil.getClientType("settings"));
        assertEquals("other", IpuCacheUtil.getMasterName("settings"));
        assertEquals("false", IpuCacheUtil.getNeedSerializable("settings"));
        assertEquals(ReversingSerializable.class.getName(), IpuCacheUtil.getSerializableClass("settings"));
        assertEquals("redis", IpuCacheUtil.getCacheType("settings"));
    }

    @Test
    public void blankSettingsTakeDefaults() throws Exception {
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig("default");
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_POOL_SIZE, config.getMaxTotal());
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_MAX_IDLE, config.getMaxIdle());
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_MIN_IDLE, config.getMinIdle());
        assertEquals(IpuCacheConstant.ClientType.JEDIS_CLIENT, IpuCacheUtil.getClientType("default"));
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_MASTER_NAME, IpuCacheUtil.getMasterName("default"));
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_NEED_SERIALIZABLE, IpuCacheUtil.getNeedSerializable("default"));
        assertEquals(IpuCacheConstant.RedisConstant.DEFAULT_SERIALIZABLE_CLASS, IpuCacheUtil.getSerializableClass("default"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void cacheWithoutServerIsRefused() throws Exception {
        // A cache with no server element must fail with IllegalArgumentException instead of giving
        // an empty list.
        IpuCacheUtil.getServers("noserver");
    }

    @Test
    public void ymlWinsOverXmlAndCacheTalksToItsServer() throws Exception {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new ClassPathResource("application.yml"));
        try (AnnotationConfigApplicationContext context = context(yaml.getObject());
             Jedis direct = JedisCacheTest.direct()) {
            assertEquals("app", IpuCacheUtil.getCacheName());
            direct.del("yml:key");
            JedisCache cache = new JedisCache(IpuCacheUtil.getCacheName());
            assertTrue(cache.put("yml:key", "value"));
            assertEquals("value", cache.get("yml:key"));
            assertTrue(direct.exists("yml:key"));
            cache.close();
        }
    }

    @Test
    public void ymlServerIpsAreHostsWithOptionalPorts() throws Exception {
        try (AnnotationConfigApplicationContext context = context(yml("cacheName", "app", "serverIps", "hostA,hostB:7000"))) {
            List<Map<String, String>> servers = IpuCacheUtil.getServers("app");
            assertEquals(2, servers.size());
            assertEquals("hostA", servers.get(0).get(IpuCacheConstant.Redis.IP));
            // hostA has no port and gets 6379; hostB keeps its explicit 7000.
            assertEquals("6379", servers.get(0).get(IpuCacheConstant.Redis.PORT));
            assertEquals("hostB", servers.get(1).get(IpuCacheConstant.Redis.IP));
            assertEquals("7000", servers.get(1).get(IpuCacheConstant.Redis.PORT));
        }
    }

    @Test
    public void ymlWithoutServersLeavesEverySettingToXml() throws Exception {
        // With cacheName app but no serverIps, the yml poolSize of 8 must not replace the settings
        // cache's XML value of 4.
        try (AnnotationConfigApplicationContext context = context(yml("cacheName", "app", "poolSize", "8"))) {
            assertEquals("4", IpuCacheUtil.getPoolSize("settings"));
            assertEquals("3", IpuCacheUtil.getMaxIdle("settings"));
        }
    }
}
