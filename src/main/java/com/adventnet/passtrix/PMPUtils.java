package com.adventnet.passtrix;

public class PMPUtils {
}
