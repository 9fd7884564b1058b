package com.adventnet.passtrix;

public class ViewScheduleDetails {
}
