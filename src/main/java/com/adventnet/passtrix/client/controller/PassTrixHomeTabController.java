package com.adventnet.passtrix.client.controller;

import com.adventnet.client.components.tab.web.TabController;

/**
 * The tab bars of the home page: the web client's tab view over the product's tab configuration.
 */
public class PassTrixHomeTabController extends TabController {
}
