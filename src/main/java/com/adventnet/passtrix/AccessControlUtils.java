package com.adventnet.passtrix;

public class AccessControlUtils {
}
