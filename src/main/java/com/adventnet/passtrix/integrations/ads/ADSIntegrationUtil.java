package com.adventnet.passtrix.integrations.ads;

public class ADSIntegrationUtil {
}
