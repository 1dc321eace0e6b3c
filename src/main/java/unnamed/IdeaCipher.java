/*
 * Decrypts hex-encoded text with a 16-byte key using the IDEA block cipher structure: 16-bit
 * words, eight rounds of six subkeys plus a four-key output step, 52 subkeys in all. decrypt reads
 * the key stored by setKey, so setKey has to be called first. decrypt turns the hex into bytes,
 * and processData pads the data and key and runs each 8-byte block through cryptBlock. cryptBlock
 * gets encryption or inverted decryption subkeys from selectKey and applies cipherRounds. Words
 * are multiplied modulo 65537 and added modulo 65536.
 */
package unnamed;

public final class IdeaCipher {
    /**
     * Key bytes from the last setKey call, used by every later decrypt.
     */
    private byte[] key;

    // Pads the key with '0' or truncates it to 16 characters.
    public final byte[] setKey(String userKey) {
        int keyLength = userKey.length();
        // Example: "abc" gets thirteen '0' characters appended and becomes "abc0000000000000"; a
        // longer string keeps only its first 16 characters.
        if (keyLength < 16) {
            for (int i = 0; i < 16 - keyLength; i++) {
                userKey = userKey.concat("0");
            }
        } else {
            userKey = userKey.substring(0, 16);
        }
        // getBytes uses the platform default charset, so non-ASCII text can give more than 16
        // bytes; processData then uses only the first 16. The stored array itself is returned, so
        // a caller's changes to it reach later decryptions.
        this.key = userKey.getBytes();
        return this.key;
    }

    // Decrypts a hex string; the last 6 characters of the plain text are dropped.
    public final String decrypt(String hexCipher) {
        try {
            // An odd-length hex string or a non-hex digit throws in hexToBytes, and the catch
            // below turns that into an empty result.
            String plain = new String(processData(this.key, hexToBytes(hexCipher.getBytes()), false));
            // Plain text shorter than 6 characters makes substring throw, which also ends in the
            // empty result.
            return plain.substring(0, plain.length() - 6);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The subkeys are rebuilt from the key for every block; block is only read and the output is a
     * fresh array.
     */
    private byte[] cryptBlock(byte[] key, byte[] block, boolean encrypt) {
        byte[] output = new byte[8];
        int[] subkeys = selectKey(encrypt, key);
        cipherRounds(subkeys, block, output);
        return output;
    }

    private static int readWord(byte[] data, int offset) {
        // Big-endian unsigned read: bytes 0x12 and 0xF4 give 0x12F4, and the masks stop a negative
        // byte from spreading sign bits.
        return ((data[offset] << 8) & 0xFF00) + (data[offset + 1] & 0xFF);
    }

    private static void writeWord(int value, byte[] output, int offset) {
        // Only the low 16 bits are written, high byte first, so callers may pass sums above 65535
        // without masking.
        output[offset] = (byte) (value >>> 8);
        output[offset + 1] = (byte) value;
    }

    // Multiplication modulo 65537, where 0 stands for 65536.
    private static int mulMod(int a, int b) {
        int result;
        if (a == 0) {
            // Zero stands for 65536, which is -1 mod 65537, so the product is -b, that is 65537 -
            // b; with b = 1 this gives 65536, masked back to 0.
            result = 65537 - b;
        } else if (b == 0) {
            result = 65537 - a;
        } else {
            // For nonzero 16-bit values the true product is below 2^32, so the wrapped int keeps
            // the right bits and the unsigned shift reads the high half correctly.
            int product = a * b;
            int lowProduct = product & 65535;
            int highProduct = product >>> 16;
            // Because 65536 is -1 mod 65537, the product is low - high; adding 1 when that is
            // negative equals adding 65537. Example: low 5 and high 9 give -4 + 1 = -3, masked to
            // 65533.
            result = lowProduct - highProduct + (lowProduct < highProduct ? 1 : 0);
        }
        return result & 65535;
    }

    private void cipherRounds(int[] subkeys, byte[] input, byte[] output) {
        // keyIdx is a shared cursor: the rounds use subkeys 0-47 in order and the output step uses
        // 48-51.
        int keyIdx = 0;
        int x1 = readWord(input, 0);
        int x2 = readWord(input, 2);
        int x3 = readWord(input, 4);
        int x4 = readWord(input, 6);
        for (int round = 0; round < 8; round++) {
            int a = mulMod(x1, subkeys[keyIdx++]);
            int b = (x2 + subkeys[keyIdx++]) & 65535;
            int c = (x3 + subkeys[keyIdx++]) & 65535;
            int d = mulMod(x4, subkeys[keyIdx++]);
            int mixed1 = c ^ a;
            int mixed2 = b ^ d;
            int mul1 = mulMod(mixed1, subkeys[keyIdx++]);
            int mixed3 = mixed2 + mul1;
            int maskedMixed = mixed3 & 65535;
            int mul2 = mulMod(maskedMixed, subkeys[keyIdx++]);
            int sum2 = (mul1 + mul2) & 65535;
            x1 = a ^ mul2;
            x4 = d ^ sum2;
            // The two middle words end each round swapped.
            x2 = mul2 ^ c;
            x3 = sum2 ^ b;
        }
        int out1 = mulMod(x1, subkeys[keyIdx++]);
        // The output step crosses x3 and x2 to undo the last swap; the sums are left unmasked
        // because writeWord keeps 16 bits.
        int out2 = x3 + subkeys[keyIdx++];
        int out3 = x2 + subkeys[keyIdx++];
        int out4 = mulMod(x4, subkeys[keyIdx]);
        writeWord(out1, output, 0);
        writeWord(out2, output, 2);
        writeWord(out3, output, 4);
        writeWord(out4, output, 6);
    }

    /**
     * Subkeys 0-7 are the key's eight big-endian words, and each later group of eight is the
     * 128-bit key rotated left by 25 bits from the group before.
     */
    private int[] expandKey(byte[] key) {
        int[] subkeys = new int[52];
        final int byteLen = 16;
        // Only a shorter key is changed, with zeros put in front; processData already passes
        // exactly 16 bytes.
        if (key.length < byteLen) {
            byte[] padded = new byte[byteLen];
            System.arraycopy(key, 0, padded, padded.length - key.length, key.length);
            key = padded;
        }
        for (int i = 0; i < 8; i++) {
            subkeys[i] = readWord(key, i * 2);
        }
        for (int i = 8; i < 52; i++) {
            // Positions 0-5 of a group join the low 7 bits of one word of the previous group with
            // the top 9 bits of the next word; positions 6 and 7 wrap to that group's first words.
            if ((i & 7) < 6) {
                subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 6] >> 7) & 65535;
            } else if ((i & 7) == 6) {
                subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 14] >> 7) & 65535;
            } else {
                subkeys[i] = ((subkeys[i - 15] & 127) << 9 | subkeys[i - 14] >> 7) & 65535;
            }
        }
        return subkeys;
    }

    /**
     * Uses the extended Euclidean algorithm modulo 65537; 0 (meaning 65536, which is -1) and 1 are
     * their own inverses. Example: x = 2 gives t1 = 32768 and y = 1, so the loop is skipped and
     * the result is (1 - 32768) & 65535 = 32769, and 2 × 32769 = 65538 ≡ 1.
     */
    private static int mulInverse(int x) {
        if (x < 2) {
            return x;
        }
        int t0 = 1;
        int t1 = 65537 / x;
        int y = 65537 % x;
        while (y != 1) {
            int quotient = x / y;
            x %= y;
            t0 = (t0 + t1 * quotient) & 65535;
            if (x == 1) {
                return t0;
            }
            quotient = y / x;
            y %= x;
            t1 = (t1 + t0 * quotient) & 65535;
        }
        return (1 - t1) & 65535;
    }

    private static int addInverse(int x) {
        // Negation modulo 65536: 1 gives 65535 and 0 gives 0.
        return (0 - x) & 65535;
    }

    // Builds the decryption subkeys from the encryption subkeys.
    private int[] invertKey(int[] encryptKeys) {
        // Fills decryptKeys from the end so the last encryption group comes first; multiply keys
        // are inverted, add keys negated and mixing keys copied unchanged.
        int t = 52;
        int k = 0;
        int[] decryptKeys = new int[52];
        int mul1 = mulInverse(encryptKeys[k++]);
        int add1 = addInverse(encryptKeys[k++]);
        int add2 = addInverse(encryptKeys[k++]);
        int mul2 = mulInverse(encryptKeys[k++]);
        decryptKeys[--t] = mul2;
        decryptKeys[--t] = add2;
        decryptKeys[--t] = add1;
        decryptKeys[--t] = mul1;
        for (int round = 1; round < 8; round++) {
            int mix1 = encryptKeys[k++];
            int mix2 = encryptKeys[k++];
            decryptKeys[--t] = mix2;
            decryptKeys[--t] = mix1;
            mul1 = mulInverse(encryptKeys[k++]);
            add1 = addInverse(encryptKeys[k++]);
            add2 = addInverse(encryptKeys[k++]);
            mul2 = mulInverse(encryptKeys[k++]);
            decryptKeys[--t] = mul2;
            // Middle rounds store the two add inverses swapped to match the word swap in
            // cipherRounds; the first and last groups keep their order because the output step
            // already undoes that swap.
            decryptKeys[--t] = add1;
            decryptKeys[--t] = add2;
            decryptKeys[--t] = mul1;
        }
        int mix1 = encryptKeys[k++];
        int mix2 = encryptKeys[k++];
        decryptKeys[--t] = mix2;
        decryptKeys[--t] = mix1;
        mul1 = mulInverse(encryptKeys[k++]);
        add1 = addInverse(encryptKeys[k++]);
        add2 = addInverse(encryptKeys[k++]);
        mul2 = mulInverse(encryptKeys[k]);
        decryptKeys[--t] = mul2;
        decryptKeys[--t] = add2;
        decryptKeys[--t] = add1;
        decryptKeys[--t] = mul1;
        return decryptKeys;
    }

    private int[] selectKey(boolean encrypt, byte[] key) {
        if (encrypt) {
            return expandKey(key);
        }
        return invertKey(expandKey(key));
    }

    private static byte[] padBytes(byte[] src, int blockSize) {
        int len = src.length;
        // Each added byte holds the count of bytes added, and a length already a multiple adds
        // nothing. Example: 13 bytes with blockSize 8 give (8 - 5) % 8 = 3 bytes of value 3.
        int padSize = (blockSize - len % blockSize) % blockSize;
        int newLen = len + padSize;
        byte[] result = new byte[newLen];
        System.arraycopy(src, 0, result, 0, len);
        for (int i = len; i < newLen; i++) {
            result[i] = (byte) padSize;
        }
        return result;
    }

    private byte[] processData(byte[] key, byte[] data, boolean encrypt) {
        final int lineLen = 8;
        final int keyLen = 16;
        byte[] paddedKey = padBytes(key, keyLen);
        byte[] paddedData = padBytes(data, lineLen);
        int dataLen = paddedData.length;
        int lines = dataLen / lineLen;
        byte[] result = new byte[dataLen];
        // Every block uses the same key with no chaining, so equal input blocks give equal output.
        for (int i = 0; i < lines; i++) {
            byte[] key1 = new byte[keyLen];
            byte[] line = new byte[lineLen];
            System.arraycopy(paddedKey, 0, key1, 0, keyLen);
            System.arraycopy(paddedData, i * lineLen, line, 0, lineLen);
            byte[] processed = cryptBlock(key1, line, encrypt);
            System.arraycopy(processed, 0, result, i * lineLen, lineLen);
        }
        return result;
    }

    private static byte[] hexToBytes(byte[] value) {
        byte[] result;
        if (value.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        result = new byte[value.length / 2];
        // Each pair of ASCII hex digits becomes one byte: "7f" gives 127, and "ff" gives 255,
        // stored as -1.
        for (int i = 0; i < value.length; i += 2) {
            String hex = new String(value, i, 2);
            result[i / 2] = (byte) Integer.parseInt(hex, 16);
        }
        return result;
    }
}
