package com.adventnet.passtrix.client.pdf;

public class PMPPDFTheme {
}
