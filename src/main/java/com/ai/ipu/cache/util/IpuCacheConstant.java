/*
 * Holds the string keys and defaults used to configure caches. The Redis keys name the per-cache
 * attributes that IpuCacheUtil looks up through IpuCacheConfig, ClientType holds client type
 * names, and RedisConstant supplies pool and connection defaults. OS and CRLF hold
 * operating-system names and line-ending sequences.
 */
package com.ai.ipu.cache.util;

public class IpuCacheConstant {
	/**
	 * Private constructor, so the class cannot be instantiated from outside; only its static
	 * members are used.
	 */
	private IpuCacheConstant() {

	}

	/**
	 * Returned by IpuCacheUtil.getCacheName whenever no non-blank cache name comes from the yml
	 * settings.
	 */
	public static final String DEFAULT_CONN_NAME = "default";
	/**
	 * Attribute keys looked up per cache name; the string values, not the constant names, are what
	 * configuration must contain.
	 */
	public static class Redis {
		public final static String CLIENT_TYPE = "clientType";
		public final static String AUTH = "auth";
		public final static String POOL_SIZE = "poolSize";
		public final static String MAX_IDLE = "maxIdle";
		public final static String MIN_IDLE = "minIdle";
		public final static String SO_TIMEOUT = "soTimeout";
		public final static String CONN_TIMEOUT = "connTimeout";
		public final static String MAX_ATTEMPS = "maxAttempts";
		public final static String IP = "ip";
		public final static String PORT = "port";
		public final static String MASTER_NAME = "masterName";
		public final static String NEED_TRANSCATION = "needTranscation";
		public final static String NEED_REDISSON = "needRedisson";

		/** 是否需要对存储在redis中的值进行序列化 */
		public final static String NEED_SERIALIZABLE = "needSerializable";

		/** 自定义序列化工具类 */
		public final static String SERIALIZABLE_CLASS = "serializableClass";

		private Redis() {

		}
	}

	public static class ClientType {
		/** 客户端类型 Jedis Redisson */
		public final static String JEDIS_CLIENT = "Jedis";
		/** 集群客户端 */
		public final static String JEDIS_CLUSTER_CLIENT = "JedisCluster";
		/** 哨兵客户端 */
		public final static String JEDIS_SENTINEL_CLIENT = "JedisSentinel";
		/** REDISSON客户端 */
		public final static String REDISSON_CLIENT = "Redisson";

		private ClientType() {

		}
	}

	public static class RedisConstant {
		private RedisConstant() {

		}
		/** pool总连接数 */
		public final static int DEFAULT_POOL_SIZE = 10;
		/** 控制一个pool最多有多少个状态为idle的jedis实例 */
		public final static int DEFAULT_MAX_IDLE = 10;
		/** 控制一个pool最少有多少个状态为idle的jedis实例 */
		public final static int DEFAULT_MIN_IDLE = 1;
		/** redis读取超时时间 */
		public final static int DEFAULT_SO_TIMEOUT = 5000;
		/** redis连接超时时间 */
		public final static int DEFAULT_CONN_TIMEOUT = 5000;
		/** 重试次数 */
		public final static int DEFAULT_MAX_ATTEMPTS = 3;

		/** 连接耗尽的时候，是否阻塞,多久抛出异常 */
		public final static int DEFAULT_MAX_WAIT_MILLIS = 3000;
		/** 失效连接的回收器间隔30秒(不设的话，只有在获取的时候校验，获取会变慢) */
		public final static int DEFAULT_TIME_BETWEEN_EVICTION = 30000;
		/** 回收扫描连接数 */
		public final static int DEFAULT_NUM_TESTS_PER_EVICTION = 10;
		/** 空闲连接1分钟后会被回收 */
		public final static int DEFAULT_MIN_EVICTABLE_IDLE = 60000;
		/**
		 * Fallbacks that IpuCacheUtil passes to getCacheDefaultAttr when a cache does not define
		 * the attribute; the flags below are held as the strings "false" and "true", not as
		 * booleans.
		 */
		public final static String DEFAULT_MASTER_NAME = "mymaster";
		public final static String DEFAULT_NEED_TRANSCATION = "false";
		public final static String DEFAULT_NEED_SERIALIZABLE = "true";
		/**
		 * Fully qualified class name, returned as a string when a cache names no
		 * serializableClass.
		 */
		public final static String DEFAULT_SERIALIZABLE_CLASS = "com.ai.ipu.basic.util.serial.DefaultSerializable";

	}

	/**
	 * OS_TYPE is the key of the standard os.name system property; the other values are plain
	 * platform labels.
	 */
	public static class OS {
		public final static String OS_TYPE = "os.name";
		public final static String WINDOWS = "Windows";
		public final static String LINUX = "Linux";
		public final static String MAC = "Mac";
		public final static String OTHER = "Other";
	}

	/**
	 * Line-ending sequences per platform: carriage return plus line feed, line feed alone, and
	 * carriage return alone.
	 */
	public static class CRLF {
		public static final String WINDOWS = "\r\n";
		public static final String LINUX = "\n";
		public static final String MAC = "\r";
	}
}
