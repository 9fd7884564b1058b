package com.adventnet.passtrix.client.controller;

public class UDFColumnConfiguration {
}
