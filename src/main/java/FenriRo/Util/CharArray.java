/*
 * Holds characters in one fixed-size array with a separate count of used slots, so appends,
 * removals and lookups work only on the first Length() characters. The capacity is set once by the
 * constructor and never grows. Array() hands out the backing array itself, including any slots
 * past the used count.
 */
package FenriRo.Util;

public class CharArray {
	private char[] buffer = null;
	private int size = 0;
	private int capacity = 0;

	public CharArray(int initialCapacity) {
		capacity = initialCapacity;
		buffer = new char[capacity];
	}

	public void Add(char ch) {
		buffer[size] = ch;
		size++;
	}

	public void Add(char[] char_array, int start_index, int chars_count) {
		if (start_index < 0) {
			throw new IndexOutOfBoundsException();
		}

		if ((start_index + chars_count) > char_array.length) {
			throw new IndexOutOfBoundsException();
		}

		// Capacity never grows, so a copy that would pass it throws instead of resizing.
		if (size + chars_count > capacity) {
			throw new IndexOutOfBoundsException();
		}

		System.arraycopy(char_array, start_index, buffer, size, chars_count);
		size += chars_count;
	}

	public char[] Array() {
		return buffer;
	}

	/**
	 * Only the count resets; old characters stay in the array that Array() returns.
	 */
	public void Clear() {
		size = 0;
	}

	public char Get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException();
		}
		return buffer[index];
	}

	public int Length() {
		return size;
	}

	public void Remove(int index, int count) {
		if (count == 0) {
			return;
		}
		if ((index < 0) || (index >= size)) {
			throw new IndexOutOfBoundsException();
		}

		if (count < 0) {
			throw new IndexOutOfBoundsException();
		}

		int lastIndex = index + count - 1;
		if (lastIndex >= size) {
			throw new IndexOutOfBoundsException();
		}

		count = lastIndex - index + 1;

		// Shifts the tail left over the removed span; with size 5, Remove(1, 2) copies slots 3 and
		// 4 to 1 and 2, leaving size 3.
		for (int i = index + count; i < size; i++) {
			buffer[index] = buffer[i];
			index++;
		}

		size -= count;
	}

	public void Set(int index, char ch) {
		if (index >= size) {
			throw new IndexOutOfBoundsException();
		}
		buffer[index] = ch;
	}

	public int getCapacity() {
		return capacity;
	}

}
