/*
 * Binary search over the first size elements of an ascending int or long array.
 */
package search;

import jpki.util.NullChecks;

public abstract class BinarySearch {

	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	// Returns the index of target, or the bitwise complement of its insertion point.
	public static final int binarySearchInt(int size, int target, int[] array) {

		NullChecks.checkNotNullParameter(array, "array");

		int mid;

		int low = 0;
        // Only indices 0 to size-1 are searched, so size must not exceed array.length.
        int high = size - 1;

        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high overflows int.
            mid = (low + high) >>> 1;
            int midVal = array[mid];

            if (midVal < target) {
                low = mid + 1;
            }
            else if (midVal > target) {
                high = mid - 1;
            }
            else {
                return mid;
            }
        }
        // When the target is absent, ~low equals -(low+1), which is always negative. Example:
        // searching 5 in [1,3,7] with size 3 sets low to 2 and returns -3.
        return ~low;
	}

	/**
	 * Same algorithm for longs, but the array comes first in the parameter list, unlike
	 * binarySearchInt.
	 */
	public static final int binarySearchLong(long[] array, int size, long target) {
		NullChecks.checkNotNullParameter(array, "array");

		int high = size - 1;
		int low = 0;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			long midVal = array[mid];
			if (midVal < target) {
				low = mid + 1;
			} else if (midVal > target) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// With size 0 the loop never runs and this returns ~0, which is -1.
		return ~low;
	}

}
