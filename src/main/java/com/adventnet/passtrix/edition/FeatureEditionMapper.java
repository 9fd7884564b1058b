package com.adventnet.passtrix.edition;

public class FeatureEditionMapper {
}
