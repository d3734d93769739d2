/*
 * Combines the W_2 values reported by several use cases into one, or returns null when they
 * conflict. Each W_2 carries two Integer codes read with b() and a(), and a 0 on either side
 * yields to the other value. mergeUseCases collects each use case's g() and folds the list from
 * left to right through mergeConfigs.
 */
package camera.config;

import C.W_2;

import F.l1_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ConfigMerger {
	public static W_2 mergeConfigs(List ranges) {
		// An empty list gives null, the same result as a conflict.
		if (ranges.isEmpty()) return null;

		W_2 merged = (W_2) ranges.get(0);
		Integer min = merged.b();
		Integer max = merged.a();

		for (int i = 1; i < ranges.size(); i++) {
			W_2 range = (W_2) ranges.get(i);
			min = mergeWithPriority(min, range.b());
			max = mergeNonZero(max, range.a());

			if (min == null || max == null) {
				// Fast exit on inconsistency
				return null;
			}
		}
		return new W_2(min, max);
	}

	/**
	 * For example, (0,5) gives 5, (5,5) gives 5 and (5,6) gives null.
	 */
	public static Integer mergeNonZero(Integer a, Integer b) {
		if (a.equals(0)) return b;
		if (b.equals(0)) return a;

		if (!a.equals(b)) {
			return null;
		}
		return a;
	}

	/**
	 * Like mergeNonZero, but a 2 also yields unless the other side is 1. For example, (2,3) gives
	 * 3, (2,2) gives 2, and (2,1), (1,2) and (3,4) give null.
	 */
	public static Integer mergeWithPriority(Integer a, Integer b) {
		if (a.equals(0)) return b;
		if (b.equals(0)) return a;

		if (a.equals(2) && !b.equals(1)) return b;
		if (b.equals(2) && !a.equals(1)) return a;

		if (!a.equals(b)) {
			return null;
		}

		return a;
	}

	public static W_2 mergeUseCases(Set useCases) {
		List configs = new ArrayList();
		for (Iterator it = useCases.iterator(); it.hasNext();) {
			l1_2 useCase = (l1_2) it.next();
			configs.add(useCase.g());
		}

		return mergeConfigs(configs);
	}
}
