/* Stand-in for the outside web-client framework's constants (no registry serves it). */
package com.adventnet.client.util.web;

public interface WebConstants {
	String VIEW_CONTEXT = "VIEW_CONTEXT";
}
