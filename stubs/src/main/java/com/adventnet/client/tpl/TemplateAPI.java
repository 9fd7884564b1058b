/* Stand-in for the outside web-client framework's template API (no registry serves it): a search value made
   safe for a quoted SQL string of a view template. */
package com.adventnet.client.tpl;

public class TemplateAPI {
	/** The value with each single quote doubled, for use inside '...'. */
	public static String getEscapedSearchString(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
