/* Stand-in for outside code that no registry serves: WRITE WHAT IT STANDS IN FOR HERE. */
package com.adventnet.client.components.tab.web;

public class TabDataUtil {
}
