package com.adventnet.passtrix.pki;

public class PKIDataProcessor {
}
