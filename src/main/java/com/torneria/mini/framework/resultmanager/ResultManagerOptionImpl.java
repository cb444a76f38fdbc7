package com.torneria.mini.framework.resultmanager;

/**
 * The value type of a result manager's options.
 *
 */
public class ResultManagerOptionImpl {
}
