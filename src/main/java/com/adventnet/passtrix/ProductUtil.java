package com.adventnet.passtrix;

public class ProductUtil {
}
