package com.torneria.mini.framework.resultmanager;

import com.torneria.mini.framework.data.record.MatchResultRecord;

import java.util.Comparator;

/**
 * Orders match results by score, the higher score first.
 *
 */
public class ScoreDescendingCompare implements Comparator<MatchResultRecord<?>> {

	@Override
	public int compare(MatchResultRecord<?> first, MatchResultRecord<?> second) {
		return Double.compare(second.getScore(), first.getScore());
	}
}
