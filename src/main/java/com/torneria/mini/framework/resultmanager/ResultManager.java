package com.torneria.mini.framework.resultmanager;

import java.util.List;
import java.util.Map;

/**
 * A result manager keeps a result list, a result limit, and a sorting order.
 * It returns the results sorted by the order and cut to the limit.
 *
 * @param <T> the type of a result
 * @param <O> the type of the sorting order
 */
public interface ResultManager<T, O> {

	/**
	 * Returns the results according to the result limit and the sorting order.
	 * 
	 * @return
	 */
	public List<T> getResult();

	/**
	 * Returns the result limit.
	 * 
	 * @return
	 */
	public int getResultlimit();

	/**
	 * Returns the sorting order.
	 * 
	 * @return
	 */
	public O getSortingOrder();

	/**
	 * Returns the options of this result manager.
	 * 
	 * @return
	 */
	public Map<ResultManagerOptionType, ResultManagerOptionImpl> getResultManagerOptions();
}
