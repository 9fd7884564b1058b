package com.adventnet.passtrix.reports;

public class CustomReportUtils {
}
