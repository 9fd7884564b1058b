package com.adventnet.passtrix;

public class ResourceGroupHandler {
}
