package com.adventnet.passtrix.role.util;

public class PMPUserUtil {
}
