package com.adventnet.passtrix;

public class SQLResourceGroupHandler {
}
