package com.adventnet.passtrix.resourcetype;

public class ResourceTypeUtil {
}
