package com.torneria.mini.framework.resultmanager;

/**
 * The key type of a result manager's options.
 *
 */
public enum ResultManagerOptionType {
}
