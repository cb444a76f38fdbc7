package com.torneria.mini.framework.resultmanager;

/**
 * The orders a result manager sorts its results by.
 *
 */
public enum ResultSortingOrder {

	SCORE_ASCENDING, SCORE_DESCENDING

}
