package com.adventnet.passtrix.client.controller.pmpcontroller;

/**
 * The SQL list views of the product's script client; they answer as the other SQL views do.
 */
public class PMPEmberSqlViewController extends PMPSqlViewController {
}
