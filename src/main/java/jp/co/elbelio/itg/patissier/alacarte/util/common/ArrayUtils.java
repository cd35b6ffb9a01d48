/*
 * Static helpers that build, search, filter, compare and print object arrays, plus a few byte and
 * char overloads. Methods that build arrays allocate the result through reflection from the
 * input's runtime component type, so a String[] input yields a String[] result. The indexOf
 * overloads are the shared search core: isContains and remove call them and treat INDEX_NOT_FOUND
 * (-1) as absence. The filtering methods trim and truncate pass a predicate to
 * FinderUtils.findAll. Many methods accept a null array and return null, the other argument, false
 * or -1 instead of failing.
 */
package jp.co.elbelio.itg.patissier.alacarte.util.common;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.elbelio.itg.patissier.alacarte.util.common.internal.FinderUtils;
import jp.co.elbelio.itg.patissier.alacarte.util.common.internal.IPredicate;

@TargetApi(Build.VERSION_CODES.DONUT) public final class ArrayUtils {

	public static final int INDEX_NOT_FOUND = -1;

	private ArrayUtils() {
	}

	/**
	 * Appends by allocating a new array one longer than the input and copying into it, so the
	 * input is never modified. When array is null, the array type comes from the value's runtime
	 * class, e.g. add(null, "a") gives String[]{"a"}; when both are null the result is null.
	 */
	public static <T> T[] add(T[] array, T value) {
		T[] result;
		if (array == null) {
			if (value == null) {
				result = null;
			} else {
				@SuppressWarnings("unchecked") T[] t = (T[]) Array.newInstance(value.getClass(), 1);
				t[0] = value;
				result = t;
			}
		} else {
			@SuppressWarnings("unchecked") T[] t = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
			System.arraycopy(array, 0, t, 0, array.length);
			t[array.length] = value;
			result = t;
		}

		return result;
	}

	/**
	 * A null array is treated as empty, so the result is the one-element array {value}.
	 */
	public static byte[] add(byte[] array, byte value) {
		byte[] result;
		if (array == null) {
			return new byte[] { value };
		} else {
			result = new byte[array.length + 1];
			System.arraycopy(array, 0, result, 0, array.length);
			result[array.length] = value;
		}

		return result;
	}

	/**
	 * Concatenates array followed by dest into a new array typed by array's component type. When
	 * either argument is null or empty, the other argument object itself is returned rather than a
	 * copy, so the result may be shared with a caller's array.
	 */
	public static <T> T[] compound(T[] array, T[] dest) {
		if (array == null || dest == null) {
			return (array == null) ? dest : array;
		}

		if (array.length == 0 || dest.length == 0) {
			// When both arrays are empty, array is the one returned.
			return (dest.length == 0) ? array : dest;
		}

		@SuppressWarnings("unchecked") T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + dest.length);
		System.arraycopy(array, 0, result, 0, array.length);
		System.arraycopy(dest, 0, result, array.length, dest.length);

		return result;
	}

	/**
	 * Same null and empty rules as the object version; only when both arrays are non-empty is a
	 * new array allocated.
	 */
	public static byte[] compound(byte[] array, byte[] dest) {
		if (array == null || dest == null) {
			return (array == null) ? dest : array;
		}

		if (array.length == 0 || dest.length == 0) {
			return (dest.length == 0) ? array : dest;
		}

		byte[] result = new byte[array.length + dest.length];
		System.arraycopy(array, 0, result, 0, array.length);
		System.arraycopy(dest, 0, result, array.length, dest.length);

		return result;
	}

	/**
	 * 配列内に指定したオブジェクトが存在するかの確認。
	 * @param array
	 * @param objectToFind
	 * @return 該当オブジェクトが存在する場合はtrue。
	 */
	public static <T> boolean isContains(T[] array, T objectToFind) {
		// A null objectToFind counts as found when the array holds a null element.
		return (-1 < indexOf(array, objectToFind));
	}

	public static boolean isContains(char[] array, char objectToFind) {
		return (-1 < indexOf(array, objectToFind));
	}

	/**
	 * 配列内に指定した文字列が存在するかの確認(大文字小文字無視)。
	 * @param array
	 * @param objectToFind
	 * @return 該当文字が存在する場合はtrue。
	 */
	public static boolean isContainsIgnoreCase(String[] array, String objectToFind) {
		return (-1 < indexOfIgnoreCase(array, objectToFind));
	}

	public static <T> int indexOf(T[] array, T objectToFind) {
		return indexOf(array, objectToFind, 0);
	}

	/**
	 * A negative startIndex is clamped to 0, and a startIndex at or past the end returns -1
	 * because the loop never runs.
	 */
	public static <T> int indexOf(T[] array, T objectToFind, int startIndex) {
		if (array != null) {
			if (startIndex < 0) {
				startIndex = 0;
			}

			// Null is matched by identity; any other target is matched with equals called on the
			// non-null element, so the element's equals decides.
			if (objectToFind == null) {

				for (int i = startIndex; i < array.length; i++) {
					if (array[i] == null) {
						return i;
					}
				}
			} else {
				for (int i = startIndex; i < array.length; i++) {
					if (array[i] != null && array[i].equals(objectToFind)) {
						return i;
					}
				}
			}
		}

		return INDEX_NOT_FOUND;
	}

	public static int indexOf(char[] array, char objectToFind) {
		return indexOf(array, objectToFind, 0);
	}

	public static int indexOf(char[] array, char objectToFind, int startIndex) {
		if (array != null) {
			if (startIndex < 0) {
				startIndex = 0;
			}

			for (int i = startIndex; i < array.length; i++) {
				if (objectToFind == array[i]) {
					return i;
				}
			}
		}

		return INDEX_NOT_FOUND;
	}

	public static int indexOfIgnoreCase(String[] array, String objectToFind) {
		return indexOfIgnoreCase(array, objectToFind, 0);
	}

	/**
	 * Same clamping and null handling as indexOf, but non-null strings are compared with
	 * equalsIgnoreCase.
	 */
	public static int indexOfIgnoreCase(String[] array, String objectToFind, int startIndex) {
		if (array != null) {
			if (startIndex < 0) {
				startIndex = 0;
			}

			if (objectToFind == null) {
				for (int i = startIndex; i < array.length; i++) {
					if (array[i] == null) {
						return i;
					}
				}
			} else {

				for (int i = startIndex; i < array.length; i++) {
					if (array[i] != null && array[i].equalsIgnoreCase(objectToFind)) {
						return i;
					}
				}
			}
		}

		return INDEX_NOT_FOUND;
	}

	/**
	 * 同じ値をもった要素を削除する。
	 * @param array
	 * @param value 削除対象の値。
	 */
	public static <T> T[] remove(T[] array, T value) {
		T[] result;

		// Only the first occurrence is removed, e.g. remove({a, b, a}, a) gives {b, a}. When
		// nothing matches (including a null array), the same array object is returned.
		int index = indexOf(array, value);
		if (index < 0) {
			result = array;
		} else {
			@SuppressWarnings("unchecked") T[] t = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
			// Copies the elements before index, then the elements after it shifted left by one;
			// each guard skips its copy when that side is empty.
			if (0 < index) {
				System.arraycopy(array, 0, t, 0, index);
			}
			if (index < array.length - 1) {
				// t.length - index equals array.length - index - 1, the number of elements after
				// the removed one.
				System.arraycopy(array, index + 1, t, index, t.length - index);
			}
			result = t;
		}

		return result;
	}

	/**
	 * null及び空文字の要素を除いた配列を返す。
	 * @param source
	 * @return
	 */
	public static String[] trim(String[] source) {
		return FinderUtils.findAll(source, new IPredicate<String>() {
			@Override
			public boolean evaluate(String object) {
				// Only null and zero length are rejected; whitespace-only strings are kept.
				return (object != null && 0 < object.length());
			}
		});
	}

	/**
	 * Drops repeated elements, keeping an element only when no equal one was accepted in an
	 * earlier predicate call; source must be non-null since its length sizes the list. Each check
	 * is a linear contains, so cost grows with the square of the length.
	 */
	public static <T> T[] truncate(T[] source) {
		final List<T> list = new ArrayList<T>(source.length);
		return FinderUtils.findAll(source, new IPredicate<T>() {
			@Override
			public boolean evaluate(T object) {
				if (list.contains(object)) {
					return false;
				}

				list.add(object);
				return true;
			}
		});
	}

	/**
	 * 配列に含まれる要素が空かの確認。
	 * @param array
	 * @return 要素が空の場合はtrue。
	 */
	public static <T> boolean isEmpty(T[] array) {
		return (array == null || array.length == 0);
	}

	/**
	 * 配列をコピーする。
	 * @param original the array to copy
	 * @param newLength the length of the copy to be returned
	 * @see Arrays#copyOf(Object[], int)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyOf(T[] original, int newLength) {
		if (original == null) {
			throw new IllegalArgumentException();
		}

		// Works like Arrays.copyOf: a shorter newLength truncates, a longer one pads with nulls. A
		// null original throws IllegalArgumentException.
		return (T[]) copyOf(original, newLength, original.getClass());
	}

	private static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
		if (original == null) {
			throw new IllegalArgumentException();
		}

		if (newType == null) {
			throw new IllegalArgumentException();
		}

		// Object[] is created directly; any other type is allocated reflectively from its
		// component type so the copy keeps the caller's array type.
		@SuppressWarnings("unchecked") T[] result = ((Class<?>) newType == Object[].class) ? (T[]) new Object[newLength] : (T[]) Array.newInstance(newType.getComponentType(), newLength);
		// Copies only the overlapping length, e.g. 3 elements with newLength 5 leave the last two
		// slots null.
		System.arraycopy(original, 0, result, 0, Math.min(original.length, newLength));
		return result;
	}

	/**
	 * 2つの配列に共通する要素が1つでも含まれているかの判定。
	 * 判定のため、両配列はソートされる。
	 * @param array1
	 * @param array2
	 * @return 共通する要素が存在する場合はtrue。
	 */
	public static <T> boolean isContainsInArray(T[] array1, T[] array2) {
		if (array1 == null || array1.length == 0 || array2 == null || array2.length == 0) {
			return false;
		}
		// Both arrays are sorted in place, so the callers' arrays are reordered, and their
		// elements must be mutually Comparable.
		Arrays.sort(array1);
		Arrays.sort(array2);
		for (T object : array2) {
			// A non-negative binarySearch result means an element of array2 exists in the sorted
			// array1.
			if (Arrays.binarySearch(array1, object) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 配列に含まれる要素について、内容が等しいかどうかを判定します。
	 * 要素の順番は不問とし、その値のみをチェックします。
	 * @param array1 比較対象配列1
	 * @param array2 比較対象配列2
	 * @return 配列の内容が一致する場合、true。一致しない場合、false。
	 */
	public static <T> boolean equalsIgnoreSequence(T[] array1, T[] array2) {
		if (array1 == null && array2 == null) {
			return true;
		}

		if (array1 == null) {
			return false;
		}

		if (array2 == null) {
			return false;
		}

		if (array1.length != array2.length) {
			return false;
		}

		// Compares as multisets: each matched element is removed from a copy of array2, so
		// duplicates must match in count, e.g. {a, a, b} against {a, b, b} fails on the second a.
		List<T> list = new ArrayList<T>(Arrays.asList(array2));
		for (int i = 0; i < array1.length; i++) {
			if (!list.contains(array1[i])) {
				return false;
			}
			list.remove(array1[i]);
		}

		return true;
	}

	/**
	 * 配列の文字列表現への変換。
	 * @param array
	 */
	public static <T> String toString(T[] array) {
		// Produces "[a, b]" with null elements written as "null"; a null array gives "null" and an
		// empty one "[]".
		StringBuffer buffer = new StringBuffer();

		if (array == null) {
			return "null";
		}

		if (array.length == 0) {
			return "[]";
		}

		buffer.append("[");
		for (int i = 0; i < array.length; i++) {

			if (i > 0) buffer.append(", ");
			buffer.append(String.valueOf(array[i]));
		}

		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * 配列のObject配列表現への変換。
	 * @param array
	 */
	public static <T> Object[] toObjectArray(T[] array) {
		if (array == null) return null;

		// Copies element by element into a new Object[]; a null input returns null.
		final int length = Array.getLength(array);
		if (length == 0) return new Object[0];

		final Object[] result = new Object[length];

		for (int i = 0; i < length; i++) {
			result[i] = Array.get(array, i);
		}

		return result;
	}
}
