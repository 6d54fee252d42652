/*
 * Base for binary Redis pub/sub listeners: it re-declares the Jedis message, subscribe and
 * unsubscribe callbacks as abstract, so every concrete subclass must implement all three.
 */
package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.BinaryJedisPubSub;

public abstract class AbstractBinaryPubSubListener extends BinaryJedisPubSub{

	@Override
	public abstract void onMessage(byte[] channel, byte[] message);

	@Override
	public abstract void onSubscribe(byte[] channel, int subscribedChannels);

	@Override
	public abstract void onUnsubscribe(byte[] channel, int subscribedChannels);

}
