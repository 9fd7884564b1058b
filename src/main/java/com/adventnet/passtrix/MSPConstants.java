package com.adventnet.passtrix;

public class MSPConstants {
}
