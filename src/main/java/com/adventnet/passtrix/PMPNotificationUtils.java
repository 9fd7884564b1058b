package com.adventnet.passtrix;

public class PMPNotificationUtils {
}
