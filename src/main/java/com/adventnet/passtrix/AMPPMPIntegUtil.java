package com.adventnet.passtrix;

public class AMPPMPIntegUtil {
}
