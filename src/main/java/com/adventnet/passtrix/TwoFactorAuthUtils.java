package com.adventnet.passtrix;

public class TwoFactorAuthUtils {
}
