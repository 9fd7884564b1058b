package com.adventnet.passtrix;

public class ResourceUtils {
}
