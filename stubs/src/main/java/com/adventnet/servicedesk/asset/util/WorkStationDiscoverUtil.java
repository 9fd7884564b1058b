/* Stand-in for outside code that no registry serves: WRITE WHAT IT STANDS IN FOR HERE. */
package com.adventnet.servicedesk.asset.util;

public class WorkStationDiscoverUtil {
}
