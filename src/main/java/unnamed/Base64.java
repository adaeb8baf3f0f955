/*
 * Converts bytes to and from text in the standard 64-character alphabet, with '=' (byte 61)
 * padding the last group to four characters. encode packs each 3 input bytes into four 6-bit
 * indices, and decode unpacks each 4 characters back into up to 3 bytes. The String helpers carry
 * text as UTF-8 bytes. The alphabet string is repeated in writeChar and indexOfChar, so any change
 * must be made in both places.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder/decoder.
 */
public final class Base64 {
    private Base64() {
    }

    public static final String encodeString(String s) {
        try {
            // Encoded output is pure ASCII, so the platform default charset used by new String
            // gives the same characters.
            return new String(encode(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    public static final byte[] encode(byte[] data) {
        ByteArrayOutputStream pos = new ByteArrayOutputStream();
        int i = 0;
        // Despite its name, this holds the count of leftover bytes (0, 1 or 2), not the number of
        // '=' characters; e.g. length 5 gives 2 leftovers and stop 3.
        int paddingCount = data.length % 3;
        int stop = data.length - paddingCount;

        while (i < stop) {
            int b1 = data[i] & 255;
            int b2 = data[i + 1] & 255;
            int b3 = data[i + 2] & 255;
            writeChar(pos, b1 >> 2);
            writeChar(pos, (b1 << 4 & 63) | (b2 >> 4));
            writeChar(pos, (b2 << 2 & 63) | (b3 >> 6));
            writeChar(pos, b3 & 63);
            i += 3;
        }

        if (paddingCount != 0) {
            // Worked example: "Ma" (77, 97) gives indices 19, 16|6=22 and 388&63=4, so the output
            // is "TWE=".
            int b1 = data[i] & 255;
            writeChar(pos, b1 >> 2);

            if (paddingCount == 1) {
                writeChar(pos, b1 << 4 & 63);
                pos.write((byte) 61);
                pos.write((byte) 61);
            } else {
                int b2 = data[i + 1] & 255;
                writeChar(pos, (b1 << 4 & 63) | (b2 >> 4));
                writeChar(pos, b2 << 2 & 63);
                pos.write((byte) 61);
            }
        }

        return pos.toByteArray();
    }

    public static final String decodeString(String s) {
        try {
            return new String(decode(s.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    public static final byte[] decode(byte[] data) {
        ByteArrayOutputStream pos = new ByteArrayOutputStream();
        int i = 0;

        // Reads four characters per pass, so the input must be a multiple of four long with no
        // whitespace, or the index runs past the end of the array.
        while (i < data.length) {
            int b1 = indexOfChar(data[i++]);
            int b2 = indexOfChar(data[i++]);
            pos.write((byte) ((b1 << 2) | (b2 >> 4)));
            byte b3 = data[i++];
            byte b4 = data[i++];

            // A '=' in the third or fourth slot ends the group early, so it yields one or two
            // bytes instead of three.
            if (b3 != 61) {
                pos.write((byte) ((b2 << 4) | (indexOfChar(b3) >> 2)));

                if (b4 != 61) {
                    pos.write((byte) ((indexOfChar(b3) << 6) | indexOfChar(b4)));
                }
            }
        }

        return pos.toByteArray();
    }

    /**
     * Linear search over the alphabet; returns -1 for any byte outside it.
     */
    private static int indexOfChar(byte c) {
        for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length(); ++i) {
            if ((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i) == c) {
                return i;
            }
        }

        return -1;
    }

    private static void writeChar(ByteArrayOutputStream pos, int value) {
        pos.write((byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(value));
    }
}
