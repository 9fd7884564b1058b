package com.adventnet.passtrix.client.controller.pmpcontroller;

/**
 * The script client's SQL list views that a search narrows (SEARCH_COLUMN, SEARCH_VALUE).
 */
public class PMPEmberFilterSqlViewController extends PMPEmberSqlViewController {
}
