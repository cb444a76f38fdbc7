package com.torneria.mini.framework.resultmanager.match;

import com.torneria.mini.framework.data.record.MatchResultRecord;
import com.torneria.mini.framework.resultmanager.ResultManager;
import com.torneria.mini.framework.resultmanager.ResultManagerOptionImpl;
import com.torneria.mini.framework.resultmanager.ResultManagerOptionType;
import com.torneria.mini.framework.resultmanager.ResultSortingOrder;
import com.torneria.mini.framework.resultmanager.ScoreDescendingCompare;
import com.torneria.mini.framework.resultmanager.exception.MiniResultManagerException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MatchResultManager class is a leaf class of an implementation of the result manager interface for match engines.
 * The result manager has a result list, a result limit, and a sorting order.
 * The result manager sorts the match result list according to the sort order.
 * The client's getResult() returns list according to the result limit and the sort order.
 * 
 */
public class MatchResultManager<T extends MatchResultRecord<S>, S> implements ResultManager<T, ResultSortingOrder> {
	
	private ResultSortingOrder resultOrder = ResultSortingOrder.SCORE_DESCENDING;
	
	private int resultLimit; 
	
	private List<T> resultList;
	
    protected static final Logger LOG = LoggerFactory.getLogger(MatchResultManager.class);
	

	public MatchResultManager() {

	}
	

	public void setScoringSystemResultList(List<T> resultList) {
		this.resultList = resultList;
	}

	@Override
	public List<T> getResult() {
		// A limit of zero, which is also the starting value, returns null rather than a list, so a
		// positive limit must be set before results can be read.
		if (resultLimit <= 0) {
			return null;
		}
		
		// A null or empty list is handed back as is, without sorting or limiting.
		if (resultList == null || resultList.isEmpty()) {
			if (LOG.isDebugEnabled())
				LOG.debug("Null scoring system result list");
			return resultList;
		}
		
		// Only SCORE_DESCENDING, the initial order, produces results; every other order reaches the
		// exception below.
		if (resultOrder == ResultSortingOrder.SCORE_DESCENDING) {
			// Sorts in place, so the list given to setScoringSystemResultList is reordered too.
			Collections.sort(resultList, new ScoreDescendingCompare());
			if (resultList.size() < resultLimit) {
				return resultList;
			} else {
				// Returns a view backed by resultList; 10 results with limit 3 gives elements 0 to
				// 2.
				return resultList.subList(0, resultLimit);
			}
		}
		throw new MiniResultManagerException("The sorting is not implemented yet");
	}

	
	@Override
	public int getResultlimit() {
		return this.resultLimit;
	}
	

	
	public void setResultlimit(int resultLimit) {
		// Zero passes this check, although getResult then returns null.
		if (resultLimit < 0 ) {
			throw new MiniResultManagerException("Invalid parameter value");
		}
		this.resultLimit = resultLimit;
	}
	

	
	@Override
	public ResultSortingOrder getSortingOrder() {
		return resultOrder;
	}

	
	public void setSortingOrder(ResultSortingOrder resultOrder) {
		this.resultOrder = resultOrder; 
	}

	@Override
	public Map<ResultManagerOptionType, ResultManagerOptionImpl> getResultManagerOptions() {
		return null;
	}

}
