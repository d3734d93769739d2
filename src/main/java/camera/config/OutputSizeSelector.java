/*
 * Returns the size list of the first use case, in set iteration order, that defines w0_2.q;
 * otherwise it returns outputSizes as given, and maxAllowedSize is not read.
 */
package camera.config;

import F.l1_2;
import F.w0_2;

import android.util.Size;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class OutputSizeSelector {
	public static List selectSizes(List outputSizes, Size maxAllowedSize, Set useCases) {
		for (Iterator it = useCases.iterator(); it.hasNext();) {
			l1_2 useCase = (l1_2) it.next();
			List sizes = (List) useCase.d(w0_2.q, null);
			if (sizes != null) {
				return sizes;
			}
		}

		return outputSizes;
	}
}
