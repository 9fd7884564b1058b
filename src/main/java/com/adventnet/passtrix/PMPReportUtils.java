package com.adventnet.passtrix;

public class PMPReportUtils {
}
