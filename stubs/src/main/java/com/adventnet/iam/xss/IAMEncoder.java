/* Stand-in for the outside encoder library (no registry serves it): escapes text for HTML and JavaScript. */
package com.adventnet.iam.xss;

public class IAMEncoder {
	public static String encodeHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#x27;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public static String encodeJavaScript(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '_') {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}
}
