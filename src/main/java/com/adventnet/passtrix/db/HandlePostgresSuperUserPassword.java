package com.adventnet.passtrix.db;

public class HandlePostgresSuperUserPassword {
}
