package com.adventnet.passtrix.fw.thread;

public class Threads {
}
