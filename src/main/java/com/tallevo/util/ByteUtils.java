package com.tallevo.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;

/**
 * The frame spoken with the air box on port 8010, over UDP and TCP alike:
 *
 * <pre>
 * byte 0      0xA5
 * byte 1      command: 0 probe, 4 heartbeat, 19 config, -1 restart (a reply keeps the command)
 * bytes 2-7   the box's MAC (all zero in the probe)
 * bytes 8-9   n, the data length, big-endian
 * 10..10+n-1  the data, UTF-8 ("\r\nKEY=VALUE\r\n" lines, or "OK")
 * last byte   the sum of all bytes before it, modulo 256
 * </pre>
 *
 * Replies travel through the app as hex text (getPrintHex).
 */
public class ByteUtils {

	public static final byte HEAD = (byte) 0xA5;

	/** The probe's target, the setting tallevo.probe; else the Wi-Fi broadcast address. */
	public static String getInfoIP() {
		// A set property always wins over the Wi-Fi lookup.
		String probe = System.getProperty("tallevo.probe");
		if (probe != null) {
			return probe;
		}
		WifiManager wifi = (WifiManager) ApplicationData.context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
		// Without Wi-Fi or an address, the probe falls back to the limited broadcast address.
		if (dhcp == null || dhcp.ipAddress == 0) {
			return "255.255.255.255";
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return (broadcast & 0xff) + "." + (broadcast >> 8 & 0xff) + "." + (broadcast >> 16 & 0xff)
				+ "." + (broadcast >> 24 & 0xff);
	}

	public static byte[] sendByteArray(String mac, byte cmd, String data) {
		byte[] body = TextUtil.textNullToString(data).getBytes(StandardCharsets.UTF_8);
		// 10 header bytes, then the data, then 1 checksum byte, so an empty body gives an 11-byte
		// frame.
		byte[] frame = new byte[11 + body.length];
		frame[0] = HEAD;
		frame[1] = cmd;
		// Only a bare 12-digit hex MAC is written; null or any other form leaves bytes 2-7 at
		// zero, as the probe needs.
		if (mac != null && mac.matches("[0-9A-Fa-f]{12}")) {
			for (int i = 0; i < 6; i++) {
				frame[2 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
			}
		}
		// Only 16 bits of length fit, so data over 65535 bytes keeps just the low 16 bits.
		frame[8] = (byte) (body.length >> 8);
		frame[9] = (byte) body.length;
		System.arraycopy(body, 0, frame, 10, body.length);
		int sum = 0;
		// Bytes are signed, but the cast below keeps the low 8 bits, which equals the sum modulo
		// 256. For the empty probe, A5 00 and nine zero bytes sum to A5.
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	/** 前n个字节的十六进制文本 */
	public static String getPrintHex(byte[] data, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length && i < data.length; i++) {
			// Masking stops negative bytes from printing as FFFFFFxx.
			hex.append(String.format("%02X", data[i] & 0xff));
		}
		return hex.toString();
	}

	private static boolean isFrame(String hex) {
		// 22 hex digits is the shortest whole frame: a 10-byte header plus the checksum.
		return hex != null && hex.length() >= 22 && hex.startsWith("A5");
	}

	/** 应答中的MAC, 不是一帧时为null */
	public static String getMacAddress(String hex) {
		if (!isFrame(hex)) {
			return null;
		}
		String mac = hex.substring(4, 16);
		// An all-zero MAC, as in the probe, counts as none.
		return mac.equals("000000000000") ? null : mac;
	}

	/** 应答中的数据文本 */
	public static String decode(String hex) {
		if (!isFrame(hex)) {
			return "";
		}
		// Hex digits 16-19 are bytes 8-9, the big-endian data length.
		int length = Integer.parseInt(hex.substring(16, 20), 16);
		// Stops at the declared length, or earlier at the last whole byte of a shorter text; the
		// checksum is excluded whenever the frame is complete.
		int end = Math.min(20 + 2 * length, hex.length() - hex.length() % 2);
		byte[] body = new byte[(end - 20) / 2];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) Integer.parseInt(hex.substring(20 + 2 * i, 22 + 2 * i), 16);
		}
		return new String(body, StandardCharsets.UTF_8);
	}
}
