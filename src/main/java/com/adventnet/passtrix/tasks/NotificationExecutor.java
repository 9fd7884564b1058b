package com.adventnet.passtrix.tasks;

public class NotificationExecutor {
}
