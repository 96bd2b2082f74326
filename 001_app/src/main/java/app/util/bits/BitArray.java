package app.util.bits;

import java.util.Arrays;

/**
 * @brief 动态长度的bit数组.
 */
public final class BitArray implements Cloneable {
    private int size;
    /**
     * Bit i lives in words[i / 32] at position i % 32; words may hold spare bits past size.
     */
    private int[] words;

    public BitArray() {
        size = 0;
        words = new int[1];
    }

    /**
     * @param capacity size of {@code BitArray} we need to be able to contain.
     */
    private void ensureCapacity(int capacity) {
        // Grows only past the current 32 bits per word, keeping the existing words in place.
        if (capacity > words.length * 32) {
            int[] newWords = sizeFor(capacity);
            System.arraycopy(words, 0, newWords, 0, words.length);
            words = newWords;
        }
    }

    /**
     * Rounds up to whole ints: 33 bits give (33 + 31) / 32 = 2 words.
     */
    private static int[] sizeFor(int size) {
        return new int[(size + 31) / 32];
    }

    /**
     * @param value bit to add to the bit array
     */
    public void add(boolean value) {
        ensureCapacity(size + 1);
        if (value) {
            words[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    public void addAll(BitArray array) {
        int sizeToAdd = array.size;
        // Grows once up front so the per-bit add calls below never reallocate.
        ensureCapacity(size + sizeToAdd);
        for (int i = 0; i < sizeToAdd; i++) {
            add(array.get(i));
        }
    }

    /**
     * Add the lowest nth bits from value to this BitArray.
     *
     * @param value Bits to add
     * @param numBits The number of low bits to add from value
     */
    public void addBits(int value, int numBits) {
        // 32 is allowed, so every bit of an int can be appended.
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }

        ensureCapacity(size + numBits);

        // Appends the most significant bit first: addBits(5, 3) adds 1, 0, 1.
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            add(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    /**
     * @return a clone of this object
     */
    @Override
    public BitArray clone() {
        return new BitArray(words.clone(), size);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        return size == other.size && Arrays.equals(words, other.words);
    }

    /**
     * @param ith bit to get
     * @return true iff ith bit is set
     */
    public boolean get(int ith) {
        // Callers must keep ith below getSize().
        return (words[ith / 32] & (1 << (ith & 0x1F))) != 0;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(words);
    }

    /**
     * Rounds up: 9 bits need 2 bytes.
     */
    public int getByteLength() {
        return (size + 7) / 8;
    }

    /**
     * Packs length bytes starting at bit start, each byte filled high bit first, so bits
     * 1,0,1,0,0,0,0,0 give 0xA0.
     */
    public void writeBytes(int start, byte[] buffer, int offset, int length) {
        for (int ii = 0; ii < length; ++ii) {
            int byteValue = 0;
            for (int jj = 0; jj < 8; ++jj) {
                if (get(start)) {
                    byteValue |= 1 << (7 - jj);
                }
                ++start;
            }
            buffer[offset + ii] = (byte) byteValue;
        }
    }

    public void xor(BitArray other) {
        if (size != other.size) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < words.length; i++) {
            // The last int could be incomplete (i.e. not have 32 bits in
            // it) but there is no problem since 0 XOR 0 == 0.
            words[i] ^= other.words[i];
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(size + size / 8 + 1);
        for (int i = 0; i < size; i++) {
            // A space goes before every group of 8 bits, including the first: " X.X....." for 8
            // bits.
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(get(i) ? 'X' : '.');
        }
        return result.toString();
    }

    /**
     * 用内部int数组初始化bit数组
     *
     * @param words 手动指定的bit数组.
     * @param size 指定bit位数.
     */
    BitArray(int[] words, int size) {
        // Adopts the given array as is; clone passes it a copy of its own words.
        this.words = words;
        this.size = size;
    }
}
