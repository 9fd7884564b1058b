package com.adventnet.passtrix.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single thread that sends the product's notifications, one after another, so that a slow mail server
 * never holds up a request. Made once at start-up.
 */
public class NotificationExecutor {

	private static ExecutorService executor;

	public NotificationExecutor() {
		synchronized (NotificationExecutor.class) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor(task -> {
					Thread thread = new Thread(task, "Notification Executor");
					thread.setDaemon(true);
					return thread;
				});
			}
		}
	}
}
