/* Stand-in for the framework that boots the product (no registry serves it): prints to the console. */
package com.adventnet.mfw;

public class ConsoleOut {
	public static void println(String message) {
		System.out.println(message);
	}
}
