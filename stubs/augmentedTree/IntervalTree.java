/*
 * Stand-in for the outside interval-tree library augmentedTree, which no package registry serves.
 * It holds only the members this project calls.
 */
package augmentedTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Static interval tree: the intervals sorted by start form an implicit balanced tree (the middle
 * of each range is its root), and every node knows the largest stop below it.
 */
public class IntervalTree<T extends Interval> {

	private final List<T> intervals;
	private final int[] maxStop;

	public IntervalTree(Collection<T> intervals) {
		this.intervals = new ArrayList<>(intervals);
		this.intervals.sort(Comparator.comparingInt(Interval::getStart));
		this.maxStop = new int[this.intervals.size()];
		fillMaxStop(0, this.intervals.size());
	}

	private int fillMaxStop(int lo, int hi) {
		if (lo >= hi) {
			return Integer.MIN_VALUE;
		}
		int mid = (lo + hi) >>> 1;
		maxStop[mid] = Math.max(intervals.get(mid).getStop(), Math.max(fillMaxStop(lo, mid), fillMaxStop(mid + 1, hi)));
		return maxStop[mid];
	}

	/**
	 * Adds the intervals overlapping [start, stop] to the given collection.
	 */
	public <C extends Collection<T>> C getIntervalsIntersecting(int start, int stop, C result) {
		collect(0, intervals.size(), start, stop, i -> true, result);
		return result;
	}

	/**
	 * Adds the intervals that contain all of [start, stop] to the given collection.
	 */
	public <C extends Collection<T>> C getIntervalsSpanning(int start, int stop, C result) {
		collect(0, intervals.size(), start, stop, i -> i.getStart() <= start && i.getStop() >= stop, result);
		return result;
	}

	private void collect(int lo, int hi, int start, int stop, Predicate<T> filter, Collection<T> result) {
		if (lo >= hi) {
			return;
		}
		int mid = (lo + hi) >>> 1;
		if (maxStop[mid] < start) {
			return;
		}
		collect(lo, mid, start, stop, filter, result);
		T interval = intervals.get(mid);
		if (interval.getStart() > stop) {
			return;
		}
		if (interval.getStop() >= start && filter.test(interval)) {
			result.add(interval);
		}
		collect(mid + 1, hi, start, stop, filter, result);
	}
}
