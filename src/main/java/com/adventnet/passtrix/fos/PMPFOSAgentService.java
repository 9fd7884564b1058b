package com.adventnet.passtrix.fos;

public class PMPFOSAgentService {
}
