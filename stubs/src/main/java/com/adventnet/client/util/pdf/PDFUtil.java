/* Stand-in for outside code that no registry serves: WRITE WHAT IT STANDS IN FOR HERE. */
package com.adventnet.client.util.pdf;

public class PDFUtil {
}
