package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.components.sql.web.SqlViewController;

/**
 * The product's SQL list views: the web client's SQL view, its rows answered as JSON.
 */
public class PMPSqlViewController extends SqlViewController {
}
