package com.adventnet.passtrix.fw.thread;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the product's background threads; a task that fails is logged and ends its thread only.
 */
public class Threads {

	private static Logger logger = Logger.getLogger(Threads.class.getName());

	public interface Task {
		Object run(Object argument) throws Exception;
	}

	public static Thread createThread(String name, Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run(null);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Thread " + name + " failed", e);
			}
		}, name);
		thread.setDaemon(true);
		return thread;
	}
}
