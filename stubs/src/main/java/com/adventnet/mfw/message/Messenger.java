/* Stand-in for the framework that boots the product (no registry serves it): in-process topics whose
   subscribers are called when a message is published. */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger {
	public interface MessageListener {
		void onMessage(Object message) throws Exception;
	}

	private static final Map<String, List<MessageListener>> TOPICS = new ConcurrentHashMap<String, List<MessageListener>>();

	public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
		TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
	}

	public static void publish(String topic, Object message) throws Exception {
		for (MessageListener listener : TOPICS.getOrDefault(topic, List.of())) {
			listener.onMessage(message);
		}
	}
}
