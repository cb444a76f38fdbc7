package com.torneria.mini.framework.resultmanager.exception;

/**
 * Thrown when a result manager is given an invalid setting or asked for what it does not implement.
 *
 */
public class MiniResultManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MiniResultManagerException(String message) {
		super(message);
	}
}
