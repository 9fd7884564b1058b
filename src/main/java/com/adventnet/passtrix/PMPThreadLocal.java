package com.adventnet.passtrix;

public class PMPThreadLocal {
}
