/*
 * Turns an encoded string into readable text by XOR-ing its characters with a keystream that a
 * table-driven block cipher produces. On the first call, decrypt runs initTables, which builds the
 * S-box, four round tables, round constants, a 44-word expanded key and reflective Method handles,
 * and stores them all in the shared scaleFactor array. findKeyIndex then stores an entry index in
 * slot 12. Each decrypt call hashes two reflective values of that entry, XORs the hash into a
 * four-word seed to form the first block, and re-encrypts the block every eight characters.
 * Failures leave unchecked through rethrow.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StringDecryptor {
    /**
     * Shared state that initTables fills once: slot 0 is the S-box, 1 to 4 the round tables, 5 the
     * round keys, 6 the seed, 7 to 11 Method handles and 12 the chosen entry index. A null value
     * means it is not built yet, and decrypt checks for that before each use.
     */
    private static transient Object[] scaleFactor = null;

    /**
     * Returns the index of the first entry (from 1) whose two reflective values
     * concatenate to a string with the expected hash code, or 0 if none matches.
     */
    private static final int findKeyIndex() throws IllegalAccessException, InvocationTargetException {
        // Handle 7 is invoked statically with no arguments, and handle 8 is invoked on its result
        // to get the array of entries.
        Object[] entries = (Object[]) ((Method) scaleFactor[8])
                .invoke(((Method) scaleFactor[7]).invoke(null, (Object[]) null), (Object[]) null);
        int length = entries.length;
        int index;
        // The scan starts at 1, so entry 0 is never tested, and the first entry whose concatenated
        // values match the hash wins.
        for (index = 1; index < length; index++) {
            if (("" + ((Method) scaleFactor[10]).invoke(entries[index], (Object[]) null)
                    + ((Method) scaleFactor[11]).invoke(entries[index], (Object[]) null)).hashCode() == -1226503249) {
                return index;
            }
        }
        // When nothing matches, the result is 0, and decrypt then hashes entry 0.
        index = 0;
        return index;
    }

    private static final int rotateRight(int value, int distance) {
        int shifted = distance + value >> 24;
        // Java masks shift counts to five bits, so shifting left by -distance is a shift by 32 -
        // distance. With distance 8, 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    /** Runs each byte of the word through the S-box. */
    private static final int substituteWord(byte[] sBox, int word) {
        int fallbackState = 0;
        int result = sBox[14] << 16;
        int substituteState = 0;
        while (substituteState == 0) {
            substituteState = 3;
            int lowIndex = word & 0xff;
            try {
                // Byte k of the result is sBox[byte k of word]. The lower three lookups are masked
                // to avoid sign extension; the top one needs no mask because the shift by 24
                // pushes the extended bits out of the int.
                int lowBytes = sBox[lowIndex] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                result = sBox[word >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Exception ignored) {
            }
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int maskedIndex = word & 0x7f;
            try {
                return sBox[maskedIndex] >> 8;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * XORs the characters with a keystream block that is re-encrypted with the
     * round tables every eight characters.
     */
    static final String decrypt(String s) {
        try {
            // The tables are built lazily on the first call and reused after that.
            if (scaleFactor == null) {
                initTables();
            }
            Object[] entries = (Object[]) ((Method) scaleFactor[8])
                    .invoke(((Method) scaleFactor[7]).invoke(null, (Object[]) null), (Object[]) null);
            // The hash comes from the entry that findKeyIndex chose, so the keystream depends on
            // values produced at call time as well as on the stored tables.
            int hash = ("" + ((Method) scaleFactor[10]).invoke(entries[((Integer) scaleFactor[12]).intValue()], (Object[]) null)
                    + ((Method) scaleFactor[11]).invoke(entries[((Integer) scaleFactor[12]).intValue()], (Object[]) null)).hashCode();
            int[] seed = (int[]) scaleFactor[6];
            // The starting block is the seed XORed word by word with that hash, so the same input
            // with a different hash gives different output.
            int block0 = hash ^ seed[0];
            int block1 = hash ^ seed[1];
            int block2 = hash ^ seed[2];
            int block3 = hash ^ seed[3];
            int[] roundKeys = (int[]) scaleFactor[5];
            int[] table0 = (int[]) scaleFactor[1];
            int[] table1 = (int[]) scaleFactor[2];
            int[] table2 = (int[]) scaleFactor[3];
            int[] table3 = (int[]) scaleFactor[4];
            byte[] sBox = (byte[]) scaleFactor[0];
            char[] chars = (char[]) ((Method) scaleFactor[9]).invoke(s, (Object[]) null);
            outer:
            for (int pass = 0; pass == 0; pass = 1) {
                int length;
                int position;
                try {
                    length = chars.length;
                    position = 0;
                } catch (Throwable ignored) {
                    continue;
                }
                while (true) {
                    int step;
                    try {
                        if (position >= length) {
                            break outer;
                        }
                        // At positions 0, 8, 16 and so on, the four block words are encrypted and
                        // the result replaces them, so each new block is the encryption of the
                        // previous one and covers eight 16-bit characters.
                        if (position % 8 == 0) {
                            int t0 = block0 ^ roundKeys[0];
                            int t1 = block1 ^ roundKeys[1];
                            int t2 = block2 ^ roundKeys[2];
                            int t3 = roundKeys[3] ^ block3;
                            int round;
                            // Each pass does two rounds, because round advances by 4 inside the
                            // body and again in the header. Passes run with round at 4, 12, 20 and
                            // 28, which gives eight rounds and leaves round at 36.
                            for (round = 4; round < 36; round += 4) {
                                // Each output word takes byte 0 from one state word, byte 1 from
                                // the next, and so on cyclically, with one table per byte
                                // position, then adds the round key.
                                int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                                round += 4;
                                t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff]
                                        ^ table3[u3 >>> 24] ^ roundKeys[round];
                                int mixed = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff]
                                        ^ table3[u0 >>> 24];
                                t1 = roundKeys[round + 1] ^ mixed;
                                t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff]
                                        ^ table3[u1 >>> 24] ^ roundKeys[round + 2];
                                t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff]
                                        ^ table3[u2 >>> 24] ^ roundKeys[round + 3];
                            }
                            // A ninth full round uses roundKeys[36..39], which is why it sits
                            // outside the loop.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                    ^ table3[t3 >>> 24] ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                    ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                    ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                    ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                            // last is 40, so the final round uses roundKeys[40..43], the last four
                            // of the 44 words.
                            int last = round + 4;
                            // final round: S-box only, no column mixing
                            int sub0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24;
                            block0 = roundKeys[last + 0] ^ sub0;
                            int sub1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24;
                            block1 = roundKeys[last + 1] ^ sub1;
                            int sub2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24;
                            block2 = roundKeys[last + 2] ^ sub2;
                            int sub3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24;
                            block3 = roundKeys[last + 3] ^ sub3;
                        }
                        step = 0;
                    } catch (Throwable ignored) {
                        break;
                    }
                    while (true) {
                        if (step == 0) {
                            step = 3;
                            try {
                                // Each block word serves two characters: the even offset uses its
                                // upper 16 bits and the odd offset its lower 16 bits, through the
                                // char truncation. For example, with block0 = 0x12345678, position
                                // 0 is XORed with 0x1234 and position 1 with 0x5678. Because this
                                // is XOR, running it again restores the input.
                                switch (position % 8) {
                                    case 0:
                                        chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                        break;
                                    case 1:
                                        chars[position] ^= block0;
                                        break;
                                    case 2:
                                        chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                        break;
                                    case 3:
                                        chars[position] ^= block1;
                                        break;
                                    case 4:
                                        chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                        break;
                                    case 5:
                                        chars[position] ^= block2;
                                        break;
                                    case 6:
                                        chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                        break;
                                    case 7:
                                        chars[position] ^= block3;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Throwable ignored) {
                                continue;
                            }
                        }
                        try {
                            step = position + 1;
                            position = step;
                            break;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // The output always has the same length as the character array taken from the input.
            return new String(chars);
        } catch (Throwable undeclared) {
            // Reflective and runtime failures leave unchecked, so decrypt needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds the S-box, the round tables, the expanded key and the reflective
     * method handles used by {@link #decrypt(String)}.
     */
    private static final void initTables() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // powers is filled by repeated updates. Each update XORs value with its doubled value, and
        // (value >>> 7) * 283 is 283 only when bit 7 is set, which keeps every entry below 256.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Index 0 is set directly, because the loop below writes only at indices taken from
        // powers, and those are never 0.
        sBox[0] = 99;
        int tablesState = 0;
        while (true) {
            if (tablesState == 0) {
                tablesState = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Each index is paired with the entry whose exponent adds up to 255 with
                        // its own. Repeating the byte in bits 8 to 15 lets the right shifts act as
                        // 8-bit rotations, and the byte cast keeps only the low 8 bits.
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sBox[index] & 0xff;
                        // This is the same conditional doubling as in powers, applied to one S-box
                        // byte.
                        int times2 = entry << 1 ^ (entry >>> 7) * 283;
                        // From low to high, the bytes of column are times2, entry, entry and entry
                        // ^ times2.
                        int column = (entry << 8 ^ ((entry ^ times2) << 24 ^ entry << 16) ^ times2) & ~0;
                        table0[index] = column;
                        // table1 to table3 are column rotated left by 8, 16 and 24 bits (>>> -8 is
                        // >>> 24), so each byte position in a round needs only one lookup.
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    int constant = 1;
                    // The constants are successive doublings: 1, 2, 4 and so on up to 128, then
                    // 27, because 256 ^ 283 = 27. Only the first ten are read, as indices 0 to 9.
                    for (int index = 0; index < 30; index++) {
                        roundConstants[index] = constant;
                        constant = (constant >>> 7) * 283 ^ constant << 1;
                    }
                } catch (Exception ignored) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            byte[] mask = {};
            byte[] order = {};
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = mask[order[95] & 0xff];
                        key[1] = mask[order[155] & 0xff];
                        key[2] = mask[order[98] & 0xff];
                        key[3] = mask[order[24] & 0xff];
                        key[4] = mask[order[12] & 0xff];
                        key[5] = mask[order[23] & 0xff];
                        key[6] = mask[order[94] & 0xff];
                        key[7] = mask[order[62] & 0xff];
                    } catch (Exception ignored) {
                        continue;
                    } catch (Throwable error) {
                        key[8] = mask[order[164] & 0xff];
                        key[9] = mask[order[140] & 0xff];
                        key[10] = mask[order[37] & 0xff];
                        key[11] = mask[order[232] & 0xff];
                        key[12] = mask[order[163] & 0xff];
                        key[13] = mask[order[147] & 0xff];
                        key[14] = mask[order[39] & 0xff];
                        key[15] = mask[order[198] & 0xff];
                        throw error;
                    }
                    key[8] = mask[order[164] & 0xff];
                    key[9] = mask[order[140] & 0xff];
                    key[10] = mask[order[37] & 0xff];
                    key[11] = mask[order[232] & 0xff];
                    key[12] = mask[order[163] & 0xff];
                    key[13] = mask[order[147] & 0xff];
                    key[14] = mask[order[39] & 0xff];
                    key[15] = mask[order[198] & 0xff];
                } else {
                    key[8] = mask[order[164] & 0xff];
                    key[9] = mask[order[140] & 0xff];
                    key[10] = mask[order[37] & 0xff];
                    key[11] = mask[order[232] & 0xff];
                    key[12] = mask[order[163] & 0xff];
                    key[13] = mask[order[147] & 0xff];
                    key[14] = mask[order[39] & 0xff];
                    key[15] = mask[order[198] & 0xff];
                }
                // key expansion into 44 round-key words
                int[] roundKeys = new int[44];
                int expandState = 0;
                expand:
                while (expandState == 0) {
                    expandState += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    copy:
                    while (true) {
                        int copyState = 0;
                        while (true) {
                            if (copyState == 0) {
                                copyState += 3;
                                if (byteIndex < 16) {
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // The bytes are packed little-endian, so key bytes 01 02
                                        // 03 04 become the word 0x04030201.
                                        roundKeys[slot] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                                | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                }
                            }
                            int slot = 4;
                            while (slot < 44) {
                                // (i >> 2) * 4 + (i & 3) equals i, so the slots run in plain
                                // order.
                                int previousSlot = (slot - 1 >> 2) * 4 + (slot - 1 & 3);
                                try {
                                    int word = roundKeys[previousSlot];
                                    // Words 4, 8, ..., 40 are rotated, passed through the S-box
                                    // and XORed with constants 0 to 9. Every word is then XORed
                                    // with the word four places back.
                                    if (slot % 4 == 0) {
                                        word = substituteWord(sBox, rotateRight(word, 8)) ^ roundConstants[slot / 4 - 1];
                                    }
                                    roundKeys[(slot >> 2) * 4 + (slot & 3)] = word ^ roundKeys[(slot - 4 >> 2) * 4 + (slot - 4 & 3)];
                                    slot++;
                                } catch (Exception ignored) {
                                    continue expand;
                                }
                            }
                            break copy;
                        }
                    }
                    break;
                }
                int[] seed = {};
                Object[] tables = new Object[13];
                tables[0] = sBox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                char[] names = {};
                for (int index = 0; index < names.length; index++) {
                    names[index] -= mask[index % mask.length];
                }
                // Each handle is a public no-argument method found by name. Handles 7 and 8 share
                // a class, and so do 10 and 11.
                tables[7] = Class.forName(String.valueOf(names, 0, 16)).getMethod(String.valueOf(names, 16, 13), (Class<?>[]) null);
                tables[8] = Class.forName(String.valueOf(names, 0, 16)).getMethod(String.valueOf(names, 29, 13), (Class<?>[]) null);
                tables[9] = Class.forName(String.valueOf(names, 42, 16)).getMethod(String.valueOf(names, 58, 11), (Class<?>[]) null);
                tables[10] = Class.forName(String.valueOf(names, 69, 27)).getMethod(String.valueOf(names, 96, 12), (Class<?>[]) null);
                tables[11] = Class.forName(String.valueOf(names, 69, 27)).getMethod(String.valueOf(names, 108, 13), (Class<?>[]) null);
                // The array is published before findKeyIndex runs, because findKeyIndex reads
                // handles 7, 8, 10 and 11 from scaleFactor and would otherwise dereference null.
                scaleFactor = tables;
                tables[12] = findKeyIndex();
                scaleFactor = tables;
                return;
            }
        }
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, and the erased cast lets the
        // original throwable propagate unchanged. The RuntimeException return type lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
