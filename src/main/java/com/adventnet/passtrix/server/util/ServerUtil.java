package com.adventnet.passtrix.server.util;

public class ServerUtil {
}
