/*
 * Converts byte arrays to and from standard Base64 text, using the + and / alphabet with = padding
 * and optionally breaking the output into 76-character lines joined by CR LF. The static
 * decodeTable is built once from the alphabet and maps characters back to 6-bit values. decode
 * detects line breaks by checking whether character 76 is a CR.
 */
package common;

import java.util.Arrays;

public class Base64 {

	private static final char[] alphabet =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.toCharArray();

	private static final int[] decodeTable = new int[256];

	static {
		Arrays.fill(decodeTable, -1);

		for (int i = 0; i < alphabet.length; i++) {
			decodeTable[alphabet[i]] = i;
		}

		decodeTable['='] = 0;
	}

	public static String encode(byte[] buf, boolean wrapLines) {
		if (((buf != null) ? buf.length : 0) == 0) {
			return (new String());

		} else {
			int bufLen = buf.length;
			// Four characters for each started three-byte group, plus a CR LF after every full 76
			// characters except at the very end; 57 bytes give 76 characters with no break, while
			// 58 bytes give 80 characters and one break.
			int charCount = ((((bufLen - 1) / 3) + 1) << 2);
			int outLen = (charCount +
					((wrapLines) ?
							(((charCount - 1) / 76) << 1) :
							(0)));
			byte[] out = new byte[outLen];
			int fullBlockEnd = ((bufLen / 3) * 3);
			int bufPos = 0;
			int outPos = 0;
			int lineLen = 0;

			while (bufPos < fullBlockEnd) {
				int buffer = ((buf[bufPos++] & 0xFF)) << 16;
				buffer |= ((buf[bufPos++] & 0xFF)) << 8;
				buffer |= (buf[bufPos++] & 0xFF);

				out[outPos++] = (byte) alphabet[(byte) (buffer >>> 18 & 0x3F)];
				out[outPos++] = (byte) alphabet[(byte) (buffer >>> 12 & 0x3F)];
				out[outPos++] = (byte) alphabet[(byte) (buffer >>> 6 & 0x3F)];
				out[outPos++] = (byte) alphabet[(byte) (buffer & 0x3F)];

				lineLen++;
				// 19 groups fill 76 characters, and the outLen check stops a break from being
				// written after the last line.
				if (wrapLines &&
						(lineLen == 19) && ((outPos + 2) < outLen)) {
					out[outPos++] = (byte) '\r';
					out[outPos++] = (byte) '\n';
					lineLen = 0;
				}
			}

			if ((bufLen - fullBlockEnd) > 0) {
				int leftover = (bufLen - fullBlockEnd);
				// One leftover byte becomes two characters and ==, and two leftover bytes become
				// three characters and one =. For the single byte 0x4D, buffer is 0x13400, which
				// gives T and Q, so the output is TQ==.
				int buffer = (leftover == 2) ?
						(((buf[(bufLen - 1)] & 0xFF)) << 2) :
						(0);
				buffer |= ((buf[fullBlockEnd] & 0xFF)) << 10;

				out[outLen - 4] = (byte) alphabet[(byte) (buffer >> 12)];
				out[outLen - 3] = (byte) alphabet[(byte) (buffer >>> 6 & 0x3F)];
				out[outLen - 2] = (leftover == 2)
						? (byte) alphabet[(byte) (buffer & 0x3F)]
						: (byte) '=';
				out[--outLen] = '=';
			}

			return new String(out);
		}
	}

	public static byte[] decode(final String s) {
		if (s.length() == 0) {
			return (new byte[0]);

		} else {
			final int lastCharIdx = (s.length() - 1);
			int padding = 0;

			if (s.charAt(lastCharIdx) == '=') {
				padding = (s.charAt(lastCharIdx - 1) == '=') ? 2 : 1;
			}

			// Assumes the 78-character CR LF lines that encode writes, and counts two characters
			// for each complete line.
			int lineFeeds = (s.length() > 76) ?
					(((s.charAt(76) == '\r') ? ((lastCharIdx + 1) / 78) : 0) << 1) :
					(0);

			// Example: TQ== gives 4 * 6 / 8 - 2 = 1 byte.
			int decodeLength = ((((((s.length() - lineFeeds) * 6) >> 3)) -
					padding));
			byte[] decoded = new byte[decodeLength];
			int maxDecodes = (decodeLength / 3) * 3;
			int pos = 0;
			int decPos = 0;
			int lineLen = 0;

			while (decPos < maxDecodes) {
				int buffer = (decodeTable[s.charAt(pos++)] << 18) |
						(decodeTable[s.charAt(pos++)] << 12) |
						(decodeTable[s.charAt(pos++)] << 6) |
						(decodeTable[s.charAt(pos++)]);

				decoded[decPos++] = (byte) (buffer >> 16);
				decoded[decPos++] = (byte) (buffer >> 8);
				decoded[decPos++] = (byte) buffer;

				lineLen++;
				if ((lineFeeds > 0) && (lineLen == 19)) {
					pos += 2;
					lineLen = 0;
				}
			}

			// Handles the final partial group. For TQ==, T and Q build 0x4D0000, and shifting it
			// right by 16 yields the one byte 0x4D.
			if (decPos < decodeLength) {
				int buffer = 0;
				int lastPos = (lastCharIdx - padding);

				for (int i = 0; pos <= lastPos; i++, pos++) {
					buffer |= decodeTable[s.charAt(pos)] << (18 - (6 * i));
				}
				for (int shift = 16; decPos < decodeLength; shift -= 8) {
					decoded[decPos++] = (byte) (buffer >> shift);
				}
			}

			return decoded;
		}

	}

}
