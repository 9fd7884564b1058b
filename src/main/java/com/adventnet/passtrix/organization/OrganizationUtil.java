package com.adventnet.passtrix.organization;

public class OrganizationUtil {
}
