package com.adventnet.passtrix.security;

public class PMPSecurityUtil {
}
