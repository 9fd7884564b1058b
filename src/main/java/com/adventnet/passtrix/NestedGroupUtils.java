package com.adventnet.passtrix;

public class NestedGroupUtils {
}
