package com.adventnet.passtrix;

public class UserDefinedFields {
}
