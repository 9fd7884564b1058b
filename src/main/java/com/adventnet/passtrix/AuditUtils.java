package com.adventnet.passtrix;

public class AuditUtils {
}
