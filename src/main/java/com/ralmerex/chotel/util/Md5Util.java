/*
 * Hashes a string with MD5 and returns the 32-character lowercase hex digest, or an empty string
 * if MD5 is unavailable.
 */
package com.ralmerex.chotel.util;

import java.security.MessageDigest;

/**
 * MD5计算工具类
 *
 */
public class Md5Util {
	/**
	 * 返回指定字符串的十六进制MD5计算结果
	 * @param input 字符串
	 */
	public static String md5(String input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
		
		char[] ch = input.toCharArray();
		byte[] buf = new byte[ch.length];
		for(int i = 0; i < ch.length; i++) {
			// Each char keeps only its low 8 bits, so ASCII input hashes the same as its byte
			// encoding.
			buf[i] = (byte)ch[i];
		}
		
		byte[] byteDigest = md.digest(buf);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i< byteDigest.length; i++) {
			int v = byteDigest[i] & 0xFF;
			// Pads values below 16 with a zero so that each byte gives two hex digits, e.g. 0x0a
			// becomes 0a.
			if(v < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}
}
