/*
 * Looks up per-cache settings in an XML resource on the classpath, parsed once into a map from
 * each cache element's name attribute to that element. Every public accessor goes through
 * getCache, which loads the map on first use, so later reads come from memory and edits to the
 * file after loading are not seen. Attribute reads turn absent attributes into null, the
 * defaulting variant also replaces blank values, and servers are read from nested server elements.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.cache.util.IpuCacheConstant;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.helper.StringUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads ipu-cache.xml from the classpath once: a cache element per cache name, its settings as
 * attributes named as in IpuCacheConstant.Redis and its servers as server elements, e.g.
 * <caches><cache name="default" type="redis" clientType="Jedis"><server ip="127.0.0.1" port="6379"/></cache></caches>
 */
public class IpuCacheConfig {
    private static final String CONFIG_FILE = "ipu-cache.xml";

    /**
     * Null until the first successful load; it stays null after a failed parse, so the next call
     * tries again.
     */
    private static Map<String, Element> caches;

    private IpuCacheConfig() {

    }

    private static synchronized Element getCache(String cacheName) {
        if (caches == null) {
            Map<String, Element> loaded = new HashMap<>();
            try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                // A missing resource leaves the map empty, so every lookup then returns null
                // rather than failing.
                if (in != null) {
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("cache");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element cache = (Element) nodes.item(i);
                        // Elements sharing a name overwrite each other, so the last one in
                        // document order wins.
                        loaded.put(cache.getAttribute("name"), cache);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("读取" + CONFIG_FILE + "失败", e);
            }
            caches = loaded;
        }
        return caches.get(cacheName);
    }

    /**
     * 缓存的属性值，未配置时为null
     */
    public static String getCacheAttr(String cacheName, String attr) {
        Element cache = getCache(cacheName);
        // getAttribute returns an empty string for an absent attribute, so hasAttribute is what
        // tells unset apart from empty.
        return cache == null || !cache.hasAttribute(attr) ? null : cache.getAttribute(attr);
    }

    public static String getCacheDefaultAttr(String cacheName, String attr, String defaultValue) {
        String value = getCacheAttr(cacheName, attr);
        // StringUtil.isBlank counts null, empty and whitespace-only as blank, so an attribute set
        // to two spaces also yields defaultValue.
        return StringUtil.isBlank(value) ? defaultValue : value;
    }

    public static String getCacheType(String cacheName) {
        return getCacheAttr(cacheName, "type");
    }

    /**
     * 缓存的服务器列表，每个含ip和port
     */
    public static List<Map<String, String>> getCacheServers(String cacheName) {
        List<Map<String, String>> servers = new ArrayList<>();
        Element cache = getCache(cacheName);
        if (cache != null) {
            // getElementsByTagName searches all descendants, so server elements nested deeper are
            // picked up too; a server lacking ip or port gets an empty string for it.
            NodeList nodes = cache.getElementsByTagName("server");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element server = (Element) nodes.item(i);
                Map<String, String> map = new HashMap<>();
                map.put(IpuCacheConstant.Redis.IP, server.getAttribute(IpuCacheConstant.Redis.IP));
                map.put(IpuCacheConstant.Redis.PORT, server.getAttribute(IpuCacheConstant.Redis.PORT));
                servers.add(map);
            }
        }
        return servers;
    }

    public static boolean needTranscation(String cacheName) {
        // parseBoolean is true only for "true" in any letter case, so "yes" or "1" read as false.
        return Boolean.parseBoolean(getCacheDefaultAttr(cacheName, IpuCacheConstant.Redis.NEED_TRANSCATION,
                IpuCacheConstant.RedisConstant.DEFAULT_NEED_TRANSCATION));
    }
}
