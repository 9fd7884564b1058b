package com.adventnet.passtrix.ed;

public class PMPAPI {
}
