/*
 * Converts ints, chars, booleans and two-dimensional grids to and from byte arrays. Ints are
 * big-endian, chars keep only their low 8 bits, booleans are packed eight to a byte with the
 * lowest bit first, and grids are flattened row by row. Each unpacking method must be given the
 * same length or dimensions used when packing, since the bytes do not record them.
 */
package com.evnelia.app.cross.stitch.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class ByteConverter {

    /**
     * Null input gives null and empty input an empty list; each value is read as four big-endian
     * bytes.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Integer> bytesToIntList(byte[] input) {
        ArrayList<Integer> output = new ArrayList<Integer>();
        DataInputStream dis = null;
        ByteArrayInputStream baip = null;
        if (input == null) return null;
        try {
            baip = new ByteArrayInputStream(input);
            dis = new DataInputStream(baip);
            // For an array stream available() is the remaining byte count, so 1 to 3 trailing
            // bytes are dropped: 10 bytes yield 2 ints.
            int size = dis.available() / 4;
            for (int i = 0; i < size; i++) {
                try {
                    Integer integer = dis.readInt();
                    output.add(integer);
                } catch (EOFException e) {
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
                baip.close();
            } catch (IOException e) {
            }
        }
        return output;
    }

    /**
     * Writes each element as four big-endian bytes, so n values give 4n bytes; null input returns
     * null and a null element fails when unboxed.
     */
    @SuppressWarnings("unchecked")
    public static byte[] intListToBytes(ArrayList<Integer> input) {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        if (input == null) return null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < input.size(); i++) {
                dos.writeInt(input.get(i));
            }

            byte[] output = baos.toByteArray();
            return output;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (baos != null) baos.close();
                if (dos != null) dos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Keeps only the low 8 bits of each char, so a char of value 0x141 becomes 0x41; only chars 0
     * to 127 survive a round trip through bytesToChars.
     */
    public static byte[] charsToBytes(char[] chars) {
        byte[] output = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            output[i] = (byte) chars[i];
        }
        return output;
    }

    // Big-endian: the most significant byte comes first
    public static byte[] intsToBytes(int[] output) {
        // Example: 0x01020304 becomes the bytes 01 02 03 04.
        byte[] bytes = new byte[output.length * 4];
        for (int a1 = 0; a1 < output.length; a1++) {
            bytes[a1 * 4 + 3] = (byte) ((output[a1] >> 0) & 0xFF);
            bytes[a1 * 4 + 2] = (byte) ((output[a1] >> 8) & 0xFF);
            bytes[a1 * 4 + 1] = (byte) ((output[a1] >> 16) & 0xFF);
            bytes[a1 * 4 + 0] = (byte) ((output[a1] >> 24) & 0xFF);
        }
        return bytes;
    }

    public static byte[] booleansToBytes(boolean[] booleans) {
        // Flag i goes to bit i%8 of byte i/8, lowest bit first: 10 booleans need 2 bytes and index
        // 9 sets bit 1 of byte 1, while padding bits stay zero.
        byte[] bytes = new byte[(booleans.length + 7) / 8];
        for (int a1 = 0; a1 < booleans.length; a1++) {
            if (booleans[a1]) {bytes[a1 / 8] |= (1 << (a1 % 8));}
        }
        return bytes;
    }

    public static byte[] charGridToBytes(char[][] grid) {
        // Width comes from row 0, so the grid needs at least one row and every row must be at
        // least that long; cell (2, 3) in a 5-wide grid lands at 2*5+3 = 13.
        byte[] bytes = new byte[grid[0].length * grid.length];

        for (int y1 = 0; y1 < grid.length; y1++) {
            for (int x1 = 0; x1 < grid[0].length; x1++) {
                bytes[y1 * grid[0].length + x1] = (byte) grid[y1][x1];
            }
        }
        return bytes;
    }

    public static byte[] booleanGridToBytes(boolean[][] grid) {
        // Same row-major index as charGridToBytes, packed as in booleansToBytes: a 3 by 3 grid
        // needs 9 bits, so 2 bytes.
        byte[] bytes = new byte[(grid[0].length * grid.length + 7) / 8];
        for (int y1 = 0; y1 < grid.length; y1++) {
            for (int x1 = 0; x1 < grid[0].length; x1++) {
                if (grid[y1][x1]) {
                    int idx = y1 * grid[0].length + x1;
                    bytes[idx / 8] |= 1 << (idx % 8);
                }
            }
        }
        return bytes;
    }

    public static char[] bytesToChars(byte[] bytes) {
        char[] output = new char[bytes.length];
        for (int a1 = 0; a1 < bytes.length; a1++) {
            // The cast sign-extends, so byte 0x80 becomes char 0xFF80, not 0x80.
            output[a1] = (char) bytes[a1];
        }
        return output;

    }

    public static char[][] bytesToCharGrid(byte[] bytes, int height, int width) {
        char[][] output = new char[height][width];
        for (int y1 = 0; y1 < height; y1++) {
            for (int x1 = 0; x1 < width; x1++) {
                // bytes must hold at least height*width entries in the row-major layout
                // charGridToBytes writes.
                output[y1][x1] = (char) bytes[y1 * width + x1];
            }
        }
        return output;
    }

    // Big-endian: the most significant byte comes first
    public static int[] bytesToInts(byte[] bytes) {
        // Bytes beyond a multiple of 4 are ignored; each mask strips the sign extension of its
        // shifted byte, so 0x80 in the last slot adds 0x80 rather than -128.
        int[] output = new int[bytes.length / 4];
        for (int a1 = 0; a1 < output.length; a1++) {
            output[a1] =
                    ((bytes[a1 * 4 + 3] << 0) & 0x00FF) |
                            ((bytes[a1 * 4 + 2] << 8) & 0xFF00) |
                            ((bytes[a1 * 4 + 1] << 16) & 0xFF0000) |
                            ((bytes[a1 * 4 + 0] << 24) & 0xFF000000);
        }
        return output;
    }

    public static boolean[] unpackBooleans(byte[] bytes, int length) {
        // length is needed because the padding zeros cannot be told apart from false values; bytes
        // must hold at least (length+7)/8 entries.
        boolean[] booleans = new boolean[length];
        for (int a1 = 0; a1 < length; a1++) {
            booleans[a1] = (((bytes[a1 / 8] >> (a1 % 8)) & 1) == 1);
        }
        return booleans;
    }

    public static boolean[][] unpackBooleanGrid(byte[] bytes, int height, int width) {
        boolean[][] output = new boolean[height][width];
        for (int y1 = 0; y1 < height; y1++) {
            for (int x1 = 0; x1 < width; x1++) {
                int idx = y1 * width + x1;
                // Cell index y*width+x selects byte idx/8 and bit idx%8, matching
                // booleanGridToBytes.
                output[y1][x1] = ((bytes[idx / 8] >> (idx % 8)) & 1) == 1;
            }
        }
        return output;
    }
}
