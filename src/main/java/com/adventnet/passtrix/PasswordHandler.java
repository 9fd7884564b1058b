package com.adventnet.passtrix;

public class PasswordHandler {
}
