/*
 * Exercises MatchResultManager over four scored records. With no order set, results are expected
 * ranked by descending score and cut to the limit. A zero limit gives null, a negative limit
 * throws, and the ascending order ends in MiniResultManagerException.
 */
package com.torneria.mini.framework.resultmanager.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneria.mini.framework.data.record.MatchResultRecord;
import com.torneria.mini.framework.resultmanager.ResultSortingOrder;
import com.torneria.mini.framework.resultmanager.exception.MiniResultManagerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MatchResultManagerTest {

	private static MatchResultManager<MatchResultRecord<String>, String> manager(int limit) {
		MatchResultManager<MatchResultRecord<String>, String> manager = new MatchResultManager<MatchResultRecord<String>, String>();
		// The scores are given out of order (0.5, 2.5, 1.5, 0.1), so only a sort yields top 2.5,
		// mid 1.5, low 0.5, least 0.1.
		manager.setScoringSystemResultList(new ArrayList<MatchResultRecord<String>>(Arrays.asList(
				new MatchResultRecord<String>("low", 0.5),
				new MatchResultRecord<String>("top", 2.5),
				new MatchResultRecord<String>("mid", 1.5),
				new MatchResultRecord<String>("least", 0.1))));
		manager.setResultlimit(limit);
		return manager;
	}

	@Test
	public void ranksByScoreDescendingAndCutsToLimit() {
		// With limit 3, "least" (0.1) is the one cut, and since no order was set, descending score
		// must be the default.
		List<MatchResultRecord<String>> result = manager(3).getResult();
		assertEquals(3, result.size());
		assertEquals("top", result.get(0).getRecord());
		assertEquals("mid", result.get(1).getRecord());
		assertEquals("low", result.get(2).getRecord());
	}

	@Test
	public void zeroLimitGivesNull() {
		MatchResultManager<MatchResultRecord<String>, String> manager = manager(0);
		manager.setSortingOrder(ResultSortingOrder.SCORE_DESCENDING);
		assertNull(manager.getResult());
	}

	@Test(expected = MiniResultManagerException.class)
	public void negativeLimitIsRefused() {
		// Only setResultlimit runs inside the helper, so the exception is expected before
		// getResult is ever called.
		manager(-1);
	}

	@Test(expected = MiniResultManagerException.class)
	public void ascendingOrderIsNotImplemented() {
		MatchResultManager<MatchResultRecord<String>, String> manager = manager(2);
		manager.setSortingOrder(ResultSortingOrder.SCORE_ASCENDING);
		// The test only requires that choosing ascending order and asking for results ends in
		// MiniResultManagerException.
		manager.getResult();
	}
}
