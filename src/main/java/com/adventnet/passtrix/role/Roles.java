package com.adventnet.passtrix.role;

public class Roles {
}
