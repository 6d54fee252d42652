package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * Subclasses must implement all three callbacks; channel and message arrive as Strings.
 */
public abstract class AbstractPubSubListener extends JedisPubSub{

	@Override
	public abstract void onMessage(String channel, String message);

	@Override
	public abstract void onSubscribe(String channel, int subscribedChannels);

	@Override
	public abstract void onUnsubscribe(String channel, int subscribedChannels);

}
