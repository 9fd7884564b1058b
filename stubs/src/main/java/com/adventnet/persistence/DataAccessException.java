/* Stand-in for the outside persistence framework's exception (no registry serves it). */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
