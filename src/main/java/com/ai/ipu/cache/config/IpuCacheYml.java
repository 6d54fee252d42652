/*
 * Holds the ipu.cache properties that Spring injects once the component is found by scanning, all
 * as raw strings with no conversion or validation. Getters hand the values on unchanged for other
 * code to interpret.
 */
package com.ai.ipu.cache.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The cache settings of a Spring application's yml, under ipu.cache; each is blank when unset.
 */
@Component
public class IpuCacheYml {
    /**
     * The empty default after the colon lets the context start when a property is absent,
     * injecting an empty string instead of failing placeholder resolution.
     */
    @Value("${ipu.cache.cacheName:}")
    private String cacheName;
    /**
     * In the tests a comma-separated list of hosts, each optionally followed by :port, e.g.
     * hostA,hostB:7000.
     */
    @Value("${ipu.cache.serverIps:}")
    private String serverIps;
    /**
     * Numbers such as this stay text here, so a non-numeric value surfaces only where it is
     * parsed.
     */
    @Value("${ipu.cache.poolSize:}")
    private String poolSize;
    @Value("${ipu.cache.maxIdle:}")
    private String maxIdle;
    @Value("${ipu.cache.minIdle:}")
    private String minIdle;
    @Value("${ipu.cache.soTimeout:}")
    private String soTimeout;
    @Value("${ipu.cache.connTimeout:}")
    private String connTimeout;
    @Value("${ipu.cache.maxAttempts:}")
    private String maxAttempts;
    @Value("${ipu.cache.auth:}")
    private String auth;
    @Value("${ipu.cache.cacheType:}")
    private String cacheType;
    @Value("${ipu.cache.clientType:}")
    private String clientType;
    @Value("${ipu.cache.masterName:}")
    private String masterName;
    @Value("${ipu.cache.needSerializable:}")
    private String needSerializable;
    @Value("${ipu.cache.serializableClass:}")
    private String serializableClass;

    public String getCacheName() {
        return cacheName;
    }

    public String getServerIps() {
        return serverIps;
    }

    public String getPoolSize() {
        return poolSize;
    }

    public String getMaxIdle() {
        return maxIdle;
    }

    public String getMinIdle() {
        return minIdle;
    }

    public String getSoTimeout() {
        return soTimeout;
    }

    public String getConnTimeout() {
        return connTimeout;
    }

    public String getMaxAttempts() {
        return maxAttempts;
    }

    public String getAuth() {
        return auth;
    }

    public String getCacheType() {
        return cacheType;
    }

    public String getClientType() {
        return clientType;
    }

    public String getMasterName() {
        return masterName;
    }

    public String getNeedSerializable() {
        return needSerializable;
    }

    public String getSerializableClass() {
        return serializableClass;
    }
}
