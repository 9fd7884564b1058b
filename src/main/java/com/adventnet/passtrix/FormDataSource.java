package com.adventnet.passtrix;

public class FormDataSource {
}
