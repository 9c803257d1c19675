/*
 * Looks for an air box with one UDP exchange: a probe frame (command 0, no MAC) goes to
 * ByteUtils.getInfoIP on port 8010 with broadcast allowed. The socket then waits at most three
 * seconds for a single reply and is closed in finally.
 */
package com.tallevo.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Tools {

	/**
	 * 探测一次空气宝: 有应答发9 ("ip\r\nmac"), 没有发1234 结束上拉
	 */
	public static void getServerData(Handler handler, boolean isPull) {
		byte[] data = ByteUtils.sendByteArray(null, (byte) 0, "");
		DatagramSocket client = null;
		try {
			client = new DatagramSocket();
			client.setBroadcast(true);
			client.setSoTimeout(3000);
			InetAddress addr = InetAddress.getByName(ByteUtils.getInfoIP());
			client.send(new DatagramPacket(data, data.length, addr, 8010));
			byte[] recvBuf = new byte[256];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
			client.receive(recvPacket);
			// Only the received bytes are turned into hex; a reply that is not a frame or has an
			// all-zero MAC gives null and falls through to 1234.
			String mac = ByteUtils.getMacAddress(ByteUtils.getPrintHex(recvBuf, recvPacket.getLength()));
			if (mac != null) {
				Message.obtain(handler, 9, recvPacket.getAddress().getHostAddress() + "\r\n" + mac)
						.sendToTarget();
				return;
			}
		} catch (IOException e) {
			LogUtil.writeLog("未发现空气宝:" + e);
		} finally {
			if (client != null) {
				client.close();
			}
		}
		// The 1234 text is empty unless isPull is set.
		Message.obtain(handler, 1234, isPull ? "未发现空气宝" : "").sendToTarget();
	}
}
