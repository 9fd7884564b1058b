package com.adventnet.passtrix;

public class PMPDetails {
}
