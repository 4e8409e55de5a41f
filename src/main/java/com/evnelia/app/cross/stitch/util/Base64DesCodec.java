/*
 * Encrypts and decrypts data with single DES under a key built from keyPrefix, and carries its own
 * Base64 encoder and decoder for the string forms. String callers go from text to charset bytes to
 * DES to Base64 chars, and back in the reverse order. Stream callers read the whole stream into
 * memory and get raw cipher bytes with no Base64 step. Each cipher call builds a fresh key factory
 * and cipher, so only the static key text and the lookup tables are shared.
 */
package com.evnelia.app.cross.stitch.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Base64DesCodec {
	/**
	 * DESKeySpec uses the first 8 bytes of this text in the platform default encoding; fewer than
	 * 8 bytes makes that constructor throw.
	 */
	private static String keyPrefix = "YOUR_KEY";

	/**
	 * Maps each 8-bit char code to its 6-bit Base64 value, or to -1 for anything outside the
	 * alphabet, so '=' padding and line breaks are skipped when decoding.
	 */
	private static byte[] decodeTable = new byte[256];
	static {
		for (int i = 0; i < 256; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			decodeTable[i] = (byte) (i + 26 - 'a');
		}
		for (int i = '0'; i <= '9'; i++) {
			decodeTable[i] = (byte) (i + 52 - '0');
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	/**
	 * Works in two passes: the first counts usable chars to size the output exactly, the second
	 * feeds 6 bits per usable char into an int and emits a byte whenever 8 or more bits are
	 * pending.
	 */
	private static byte[] decodeBase64(char[] data) {
		byte[] bytes;
		int outIndex = 0;

		int usefulBytesInData = data.length;
		for (int k = 0; k < data.length; k++) {
			// Chars above 0xff would index past the 256-entry table, so they are counted as
			// unusable before any lookup.
			if (data[k] > 0xff || decodeTable[data[k]] < 0) {--usefulBytesInData;}
		}

		// Every 4 usable chars give 3 bytes; a leftover of 2 or 3 chars adds 1 or 2 bytes, and a
		// leftover of 1 holds only 6 bits and adds nothing. Example: "TWE=" has 3 usable chars,
		// giving 0*3+2 = 2 bytes.
		int length = usefulBytesInData / 4 * 3;
		switch (usefulBytesInData % 4) {
			case 2 : ++length; break;
			case 3 : length += 2; break;
		}
		bytes = new byte[length];

		for (int i = 0, buffer = 0, bufferBits = 0; i < data.length; i++) {
			byte b;
			if (data[i] > 0xff) {b = -1;}
			else {b = decodeTable[data[i]];}

			if (b >= 0) {
				// Old bits shift off the top of the int, which does no harm because at most 12
				// bits are ever pending and the cast below keeps only the 8 just above the
				// remainder.
				buffer <<= 6;
				buffer |= b;
				bufferBits += 6;

				if (bufferBits >= 8) {
					bufferBits -= 8;
					// In "TWE=", two chars give 12 bits and emit one byte leaving 4; the third
					// gives 10 bits and emits the second byte leaving 2.
					bytes[outIndex] = (byte)(buffer >> bufferBits);
					outIndex++;
				}
			}
		}

		// Reached only if the sizing pass and the emitting pass disagree; an Error is thrown
		// instead of returning a short array.
		if (outIndex != bytes.length) {
			throw new Error("Miscalculated data length (wrote " + outIndex + " instead of " + bytes.length + ")");
		}

		return bytes;
	}
	/**
	 * Rebuilds the DES key from keyPrefix on every call and decrypts the whole array in one
	 * doFinal; if doFinal throws, the exception is printed and null is returned.
	 */
	private static byte[] desDecrypt(byte[] encryptedBytes) {

		SecureRandom sr = new SecureRandom();
		generateDesKey();

		DESKeySpec keySpec = null;
		try {
			keySpec = new DESKeySpec(keyPrefix.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		SecretKey key = null;
		try {
			key = keyFactory.generateSecret(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		Cipher cipher = null;
		try {
			// The bare "DES" transformation takes the provider's default mode and padding, which
			// desEncrypt also uses, so the two stay inverse.
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		try {
			cipher.init(Cipher.DECRYPT_MODE, key, sr);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// Decrypting the Data
		byte[] decryptedData = null;
		try {
			decryptedData = cipher.doFinal(encryptedBytes);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return decryptedData;
	}

	/**
	 * Reads the stream to its end, which also closes it, then decrypts the raw bytes; the input
	 * must be cipher bytes, not Base64 text.
	 */
	@SuppressWarnings("ConstantConditions")
	public static byte[] decryptStream(InputStream in) throws IOException {
		byte[] readBytes = readAllBytes(in);
		return desDecrypt(readBytes);
	}

	public static String decryptBase64(String data) throws UnsupportedEncodingException {
		return decryptBase64Charset(data, "UTF-8");
	}
	/**
	 * Inverse of encryptToBase64Charset; charsetName must match the one used when encrypting, or
	 * the decoded text will differ.
	 */
	public static String decryptBase64Charset(String data, String charsetName) throws UnsupportedEncodingException {
		byte[] raw2 = decodeBase64(data.toCharArray());
		byte[] raw = desDecrypt(raw2);
		return new String(raw, charsetName);
	}
	/**
	 * Index 64 is '=', which the encoder uses to pad a final group that lacks one or two input
	 * bytes.
	 */
	private static char[] base64Alphabet =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
	public static char[] encodeBase64(byte[] data) {
		// Each started group of 3 bytes becomes 4 chars, so 4 input bytes take (4+2)/3*4 = 8
		// chars, the last two being '='.
		char[] chars = new char[(data.length + 2) / 3 * 4];
		for (int a1 = 0, a2 = 0; a1 < data.length; a1 += 3, a2 += 4) {

			boolean validBytesInAtom3 = true;
			boolean validBytesInAtom2 = true;

			// Packs up to 3 bytes into a 24-bit atom with missing bytes left as zero; & 0xff keeps
			// a negative byte from filling the upper bits by sign extension.
			int atom = (data[a1 ] & 0xff) << 8;
			if (a1 + 1 < data.length) {atom |= data[a1 + 1] & 0xff;}
			else {
				validBytesInAtom2 = false;
				validBytesInAtom3 = false;
			}

			atom <<= 8;
			if (a1 + 2 < data.length) {atom |= data[a1 + 2] & 0xff;}
			else {validBytesInAtom3 = false;}

			// The four 6-bit fields are written from last char to first; a field made only of
			// missing bytes becomes '=' rather than an alphabet char.
			chars[a2 + 3] = base64Alphabet[validBytesInAtom3 ? atom & 0x3F : 64]; atom >>= 6;
			chars[a2 + 2] = base64Alphabet[validBytesInAtom2 ? atom & 0x3F : 64]; atom >>= 6;
			chars[a2 + 1] = base64Alphabet[atom & 0x3F]; atom >>= 6;
			chars[a2 ] = base64Alphabet[atom & 0x3F]; atom >>= 6;
		}
		return chars;
	}



	/**
	 * Mirrors desDecrypt step for step in ENCRYPT_MODE, with the same key text and transformation;
	 * if doFinal throws, the exception is printed and null is returned.
	 */
	private static byte[] desEncrypt(byte[] inputBytes)  {
		generateDesKey();


		SecureRandom sr = new SecureRandom();

		DESKeySpec keySpec = null;
		try {
			keySpec = new DESKeySpec(keyPrefix.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		SecretKey key = null;
		try {
			key = keyFactory.generateSecret(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, sr);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// Encrypt the cleartext
		byte[] encryptedData = null;
		try {
			encryptedData = cipher.doFinal(inputBytes);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return encryptedData;


	}
	@SuppressWarnings("ConstantConditions")
	public static byte[] encryptStream(InputStream in) throws IOException {
		byte[] readBytes = readAllBytes(in);
		return desEncrypt(readBytes);
	}
	public static String encryptToBase64(String data) throws UnsupportedEncodingException {
		return encryptToBase64Charset(data, "UTF-8");
	}
	public static String encryptToBase64Charset(String data, String charsetName) throws UnsupportedEncodingException {
		byte[] raw = data.getBytes(charsetName);
		byte[] raw2 = desEncrypt(raw);
		return new String(encodeBase64(raw2));
	}
	private static byte[] generateDesKey()  {

		SecureRandom sr = new SecureRandom();
		KeyGenerator kg = null;
		try {
			kg = KeyGenerator.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		kg.init(sr);
		SecretKey key = kg.generateKey();
		return key.getEncoded();

	}

	/**
	 * Copies the stream into memory in 16 KB reads until read returns -1, then closes the buffered
	 * wrapper, which also closes the caller's stream; an exception while closing is printed rather
	 * than thrown.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream input = null;
		try {
			input = new BufferedInputStream(in);
			byte[] buffer = new byte[16384];
			int n;
			while ((n = input.read(buffer)) != -1) {
				if (n > 0) {
					out.write(buffer, 0, n);
				}
			}
			return out.toByteArray();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				out.close();
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}


	/**
	 * Writes the whole array through a buffer, replacing any earlier file content; errors while
	 * writing propagate, errors while closing are only printed.
	 */
	public static void writeBytes(File file, byte[] data) throws IOException {
		OutputStream out = null;
		OutputStream output = null;
		try {
			out = new FileOutputStream(file);
			output = new BufferedOutputStream(out);
			output.write(data);
			output.flush();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
