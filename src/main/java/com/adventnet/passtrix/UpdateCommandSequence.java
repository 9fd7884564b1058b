package com.adventnet.passtrix;

public class UpdateCommandSequence {
}
