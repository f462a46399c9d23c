/*
 * Encodes bytes to text and decodes text back with a keyed byte stream. init_seed builds a
 * 256-entry permutation from vlk_key. Each call to encode or decode rebuilds it before use, and
 * the instance field seed holds this state, so one instance must not run two calls at once. encode
 * XORs each byte with the stream and with the previous output byte, then packs six bits per
 * character from encode_char with '=' padding. decode(String) unpacks through decode_tab.
 * decode(byte[]) unwraps text framed by "vlk&" and "&vlk".
 */
package com.bravatro.weibo.common;

import java.io.UnsupportedEncodingException;

public class vlk_code {
	// 加密密钥
	public static byte vlk_key[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static String encode_char = "012abcdefghijklmn345ABCDEFGHIJKLMN678opqrstuvwxyz9OPQRSTUVWXYZ+_";
	/**
	 * Sized so that index 'z' (122) fits; decode stops at any character at or beyond this length,
	 * and unset entries read as 0.
	 */
	public static char decode_tab[] = new char[123];
	static {
		decode_tab['+'] = 62;
		decode_tab['/'] = 63;
		decode_tab['0'] = 52;
		decode_tab['1'] = 53;
		decode_tab['2'] = 54;
		decode_tab['3'] = 55;
		decode_tab['4'] = 56;
		decode_tab['5'] = 57;
		decode_tab['6'] = 58;
		decode_tab['7'] = 59;
		decode_tab['8'] = 60;
		decode_tab['9'] = 61;
		decode_tab['B'] = 1;
		decode_tab['C'] = 2;
		decode_tab['D'] = 3;
		decode_tab['E'] = 4;
		decode_tab['F'] = 5;
		decode_tab['G'] = 6;
		decode_tab['H'] = 7;
		decode_tab['I'] = 8;
		decode_tab['J'] = 9;
		decode_tab['K'] = 10;
		decode_tab['L'] = 11;
		decode_tab['M'] = 12;
		decode_tab['N'] = 13;
		decode_tab['O'] = 14;
		decode_tab['P'] = 15;
		decode_tab['Q'] = 16;
		decode_tab['R'] = 17;
		decode_tab['S'] = 18;
		decode_tab['T'] = 19;
		decode_tab['U'] = 20;
		decode_tab['V'] = 21;
		decode_tab['W'] = 22;
		decode_tab['X'] = 23;
		decode_tab['Y'] = 24;
		decode_tab['Z'] = 25;
		decode_tab['a'] = 26;
		decode_tab['b'] = 27;
		decode_tab['c'] = 28;
		decode_tab['d'] = 29;
		decode_tab['e'] = 30;
		decode_tab['f'] = 31;
		decode_tab['g'] = 32;
		decode_tab['h'] = 33;
		decode_tab['i'] = 34;
		decode_tab['j'] = 35;
		decode_tab['k'] = 36;
		decode_tab['l'] = 37;
		decode_tab['m'] = 38;
		decode_tab['n'] = 39;
		decode_tab['o'] = 40;
		decode_tab['p'] = 41;
		decode_tab['q'] = 42;
		decode_tab['r'] = 43;
		decode_tab['s'] = 44;
		decode_tab['t'] = 45;
		decode_tab['u'] = 46;
		decode_tab['v'] = 47;
		decode_tab['w'] = 48;
		decode_tab['x'] = 49;
		decode_tab['y'] = 50;
		decode_tab['z'] = 51;
	}

	char[] seed = new char[256]; // 秘钥.

	void swap_key(int x, int y) {
		char c = seed[x];
		seed[x] = seed[y];
		seed[y] = c;
	}

	/**
	 * Starts from the identity permutation and swaps each slot with one chosen by the key bytes
	 * taken in a cycle. The key must be non-empty, or i % key.length throws.
	 */
	void init_seed(byte[] key) {
		int x = 0;
		for (x = 0; x < 256; x++)
			seed[x] = (char) x;

		int y = 0;
		for (int i = 0; i < 256; i++) {
			y = ((key[i % key.length] & 0xff) + y + seed[i]) % 256;
			swap_key(i, y);
		}
	}
	
	public String encode(byte [] data)
	{
		int i, src_len, dst_len, left, index;
		char[] dst = null;
		int flag = 0; // buff 中留存的位数
		int last_c = 0;
		int buff = 0; // 留存的位

		int x = 0, y = 0;

		src_len = data.length;
		// Each 3 input bytes give 4 characters, e.g. 1 byte gives one character with 2 leftover
		// bits, plus that character and "==", which is 4.
		dst = new char[(src_len + 2) / 3 * 4]; // 结果确保大于等于原始串的长度
		i = dst_len = 0;

		// 构建秘钥
		init_seed(vlk_code.vlk_key);
		// 加密输入串
		while (i < src_len) {
			// flag is the number of bits held in buff. With flag 6, one held character is written
			// and no byte is read; otherwise one byte is read. The pattern over 3 bytes is flag
			// 0→2→4→6, then flush.
			left = 6 - flag;
			if (left == 0) {
				// 留存满6位，写出一个字符
				dst[dst_len] = vlk_code.encode_char.charAt(buff);
				buff = flag = 0;
			} else {
				// 生成密钥位置
				x = (x + 1) % 256;
				y = (seed[x] + y) % 256;
				swap_key(x, y);
				index = (seed[x] + seed[y]) % 256;

				// 取字节并异或.
				last_c ^= (data[i] & 0xff) ^ seed[index];
				i++;

				// 写字符
				dst[dst_len] = vlk_code.encode_char.charAt((buff << left) | (last_c >> (8 - left)));
				flag = 8 - left;
				// The mask keeps the low flag bits, e.g. flag 2 gives ~0xfc, which is the low two
				// bits.
				buff = last_c & ~(0xff >> flag << flag); // 截取丢弃的位，留备下次用
			}
			dst_len++;
		}

		// Leftover bits are shifted up to fill one character; 2 leftover bits add "==" and 4 add
		// "=".
		if (flag > 0) {
			dst[dst_len++] = vlk_code.encode_char.charAt(buff << (6 - flag));
			if (flag == 2) {
				dst[dst_len++] = '=';
				dst[dst_len++] = '=';
			} else if (flag == 4) {
				dst[dst_len++] = '=';
			}
		}

		return new String(dst,0,dst_len);
	}

	public String decode(byte[] data) throws UnsupportedEncodingException {

		// The decoded text must have "vlk&" at index 1 and end with "&vlk"; otherwise the result
		// is null.
		String tmp = new String(decode(new String(data, "utf-8")), "utf-8");
		if (tmp != null) {
			int index = tmp.indexOf("vlk&");
			if (index == 1 && tmp.endsWith("&vlk")) {
				return tmp.substring(index + 4, tmp.length() - 4);
			}
		}
		return null;
	}
	
	public byte[] decode(String src) {
		int i = 0, dst_i, src_len, flag;
		int buff, last_c;
		byte dst[] = null;
		int x, y, index;

		// 取出原始串长度
		src_len = src.length();
		// Output size is 3/4 of the input length minus one byte per '=' at the end. The input
		// needs at least 2 characters.
		dst_i = src_len * 3 / 4;
		flag = buff = last_c = x = y = 0;
		if (src.charAt(src_len-2) == '=') {
			dst_i -= 2;
		} else if (src.charAt(src_len-1) == '=') {
			dst_i -= 1;
		}
		dst = new byte[dst_i];
		dst_i = 0;
		// 构建秘钥
		byte[] key = vlk_code.vlk_key;
		init_seed(key);

		// Six bits are added per character until 8 are held. The top 8 held bits are then XORed
		// with the stream and with the previous input byte. The loop stops at '=' or at a
		// character outside decode_tab.
		while (i < src_len && src.charAt(i) != '=' && src.charAt(i) < vlk_code.decode_tab.length) {
			// 留存满8位就解出一个字节
			if (flag >= 8) {
				int c = buff >> (flag - 8);
				// 生成密钥位置.
				x = (x + 1) % 256;
				y = (seed[x] + y) % 256;
				swap_key(x, y);
				index = (seed[x] + seed[y]) % 256;
				dst[dst_i] = (byte) (c ^ seed[index]);
				dst[dst_i] ^= last_c;
				last_c = c;
				flag -= 8;
				dst_i++;
			} else {
				buff = ((buff << 6) | vlk_code.decode_tab[src.charAt(i)]);
				flag += 6;
				i++;
			}
		}
		// Emits any whole bytes still held after the last character has been read.
		while (flag >= 8) {
			int c = buff >> (flag - 8);

			x = (x + 1) % 256;
			y = (seed[x] + y) % 256;
			swap_key(x, y);
			index = (seed[x] + seed[y]) % 256;
			dst[dst_i] = (byte) (c ^ seed[index]);
			dst[dst_i] ^= last_c;
			last_c = c;
			flag -= 8;
			dst_i++;
		}

		return dst;
	}

}
