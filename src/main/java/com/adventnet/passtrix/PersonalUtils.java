package com.adventnet.passtrix;

public class PersonalUtils {
}
