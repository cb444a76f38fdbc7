package com.torneria.mini.framework.data.record;

/**
 * A matched record with the score of its match.
 *
 * @param <S> the type of the matched record
 */
public class MatchResultRecord<S> {

	private final S record;
	private final double score;

	public MatchResultRecord(S record, double score) {
		this.record = record;
		this.score = score;
	}

	public S getRecord() {
		return record;
	}

	public double getScore() {
		return score;
	}
}
