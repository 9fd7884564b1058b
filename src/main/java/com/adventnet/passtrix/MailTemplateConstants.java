package com.adventnet.passtrix;

public class MailTemplateConstants {
}
