package com.adventnet.passtrix.remote.utils;

public class PasswordResetUtil {
}
