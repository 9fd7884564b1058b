package com.adventnet.passtrix.mobileapi;

public class PMPAPIUtil {
}
