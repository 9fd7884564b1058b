/* Stand-in for the outside web-client framework's constants (no registry serves it). */
package com.adventnet.client.util.web;

public interface WebConstants {
}
