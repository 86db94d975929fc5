package com.dalralin.util;

import java.util.Arrays;

/**
 * A growable bitmap of block offsets. Bit n is bit (n % 64) of words[n / 64].
 */
public class OffsetBitmap implements Cloneable {
	/**
	 * May hold more words than count needs when a subclass loads them itself; capacity() then
	 * counts whole words.
	 */
	protected long[] words;
	private int count;

	public OffsetBitmap() {
		this(0);
	}

	/** A bitmap of count bits, all clear. */
	public OffsetBitmap(int count) {
		this.count = Math.max(count, 0);
		this.words = new long[wordsFor(this.count)];
	}

	/** Number of 64-bit words needed for count bits. */
	public static int wordsFor(int count) {
		// Computed in long so counts near Integer.MAX_VALUE do not overflow; 65 bits need 2 words.
		return count <= 0 ? 0 : (int) ((count + 63L) >>> 6);
	}

	protected int wordIndex(long bit) {
		return (int) (bit >>> 6);
	}

	/** Number of bits the bitmap holds. */
	public int capacity() {
		// a subclass that loads its words itself holds whole words
		return words.length == wordsFor(count) ? count : words.length * 64;
	}

	public int size() {
		return capacity();
	}

	public int getCount() {
		return capacity();
	}

	/** Makes room for at least count bits; never shrinks. */
	public void grow(int count) {
		if (count > capacity()) {
			// copyOf keeps the bits already set, and max keeps the array from shrinking.
			words = Arrays.copyOf(words, Math.max(words.length, wordsFor(count)));
			this.count = count;
		}
	}

	public boolean isSet(long bit) {
		int w = wordIndex(bit);
		// bit >= 0 is tested first; bits beyond the array read as clear. 1L, not 1, so shifts past
		// 31 reach the upper half.
		return bit >= 0 && w < words.length && (words[w] & (1L << (bit & 63))) != 0;
	}

	public boolean testBit(long bit) {
		return isSet(bit);
	}

	/** Sets a bit, growing the bitmap if the bit lies beyond it. */
	public void set(long bit) {
		checkBit(bit);
		if (bit >= capacity()) {
			// checkBit has capped bit at Integer.MAX_VALUE, so the int cast keeps its value.
			grow((int) bit + 1);
		}
		words[wordIndex(bit)] |= 1L << (bit & 63);
	}

	public void setBit(long bit) {
		set(bit);
	}

	/** Clears a bit; a bit beyond the bitmap is already clear. */
	public void clear(long bit) {
		checkBit(bit);
		int w = wordIndex(bit);
		if (w < words.length) {
			words[w] &= ~(1L << (bit & 63));
		}
	}

	public void clearBit(long bit) {
		clear(bit);
	}

	public void clearOffset(long bit) {
		clear(bit);
	}

	/** Clears every bit. */
	public void clear() {
		Arrays.fill(words, 0L);
	}

	public void clearAll() {
		clear();
	}

	/** Sets the bits from..to, both included; grows the bitmap as needed. */
	public void setRange(long from, long to) {
		if (to < from) {
			return;
		}
		checkBit(from);
		if (to >= capacity()) {
			grow((int) to + 1);
		}
		apply(from, to, true);
	}

	/** Clears the bits from..to, both included. */
	public void clearRange(long from, long to) {
		if (to < from) {
			return;
		}
		checkBit(from);
		// Never grows: the range is cut at the last bit the words hold.
		long last = Math.min(to, (long) words.length * 64 - 1);
		if (last >= from) {
			apply(from, last, false);
		}
	}

	private void apply(long from, long to, boolean value) {
		int first = wordIndex(from);
		int last = wordIndex(to);
		for (int w = first; w <= last; w++) {
			// Example: bits 3 to 5 in one word give mask 0b111000; the first-word mask drops bits
			// below from, the last-word mask keeps bits up to to.
			long mask = -1L;
			if (w == first) {
				mask &= -1L << (from & 63);
			}
			if (w == last) {
				mask &= -1L >>> (63 - (to & 63));
			}
			words[w] = value ? words[w] | mask : words[w] & ~mask;
		}
	}

	private static void checkBit(long bit) {
		if (bit < 0 || bit > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("Bit " + bit + " is outside a bitmap");
		}
	}

	/** The set bits as ranges, one per line, after a line with the capacity. */
	public String format(String newline) {
		StringBuilder sb = new StringBuilder();
		// Example: bits 1, 2, 3 and 7 set give lines "1-3" and "7". Whole words are scanned, not
		// just capacity().
		sb.append("bits: ").append(capacity()).append(newline);
		long total = (long) words.length * 64;
		long bit = 0;
		while (bit < total) {
			if (!isSet(bit)) {
				bit++;
				continue;
			}
			long start = bit;
			while (bit < total && isSet(bit)) {
				bit++;
			}
			sb.append(start);
			if (bit - 1 > start) {
				sb.append('-').append(bit - 1);
			}
			sb.append(newline);
		}
		return sb.toString();
	}

	public String describe(String newline) {
		return format(newline);
	}

	public String toString(String newline) {
		return format(newline);
	}

	public Object clone() {
		try {
			OffsetBitmap copy = (OffsetBitmap) super.clone();
			// The array is copied so clone and original change bits apart; count comes with
			// super.clone().
			copy.words = words.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
