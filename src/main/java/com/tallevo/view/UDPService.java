/*
 * Each probe sends a command-0 frame with no MAC to the address from ByteUtils.getInfoIP, port
 * 8010, through one DatagramSocket that is created on the first probe. It waits for a single reply
 * and broadcasts the sender's address, the MAC taken from the reply and the hex reply to the
 * "com.tallevo.view.MainActivity" action.
 */
package com.tallevo.view;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tallevo.util.ByteUtils;
import com.tallevo.util.LogUtil;
import com.tallevo.util.TextUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimerTask;

/**
 * Service that probes for devices over UDP every 30 s from a thread started in onCreate. That
 * thread ends when the service is destroyed.
 */
public class UDPService extends Service {

	/**
	 * Created once with a 3 s receive timeout and then reused by every probe. onDestroy closes it.
	 */
	private DatagramSocket client;

	private Thread prober;

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			UDPClient();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.writeLog("---------AirService_onCreate---------");
		prober = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					UDPClient();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Catching InterruptedException clears the interrupt flag, so interrupt()
						// sets it again for the while check to end the loop. onDestroy interrupts
						// before closing the socket, so a receive broken by the close also leads
						// to the loop ending.
						interrupt();
					}
				}
			}
		};
		prober.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.writeLog("---------AirService_onStartCommand---------");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.writeLog("---------AirService_onDestroy---------");
		prober.interrupt();
		if (client != null) {
			client.close();
		}
	}

	/**
	 * UDP寻找设备
	 * 
	 */
	private void UDPClient() {
		byte[] data = ByteUtils.sendByteArray(null, (byte) 0, "");
		try {
			if (client == null) {
				client = new DatagramSocket();
				client.setSoTimeout(3000);
			}
			InetAddress addr = InetAddress.getByName(TextUtil
					.textNullToString(ByteUtils.getInfoIP()));
			DatagramPacket sendPacket = new DatagramPacket(data, data.length,
					addr, 8010);
			client.send(sendPacket);
			LogUtil.writeLog("udp发送成功!");
			byte[] recvBuf = new byte[256];// 存储接收到的数据
			DatagramPacket recvPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			// Waits at most 3 s for a reply, then the 30 s loop goes on.
			client.receive(recvPacket);// 阻塞
			// getLength limits the hex text to the bytes actually received, at most 256.
			String recvStr = ByteUtils.getPrintHex(recvPacket.getData(),
					recvPacket.getLength());// 获取数据
			String recvIP = recvPacket.getAddress().getHostAddress();
			if (recvStr != null && recvIP != null) {
				String serverMac = ByteUtils.getMacAddress(recvStr);

				// 发送广播
				sendBroadcasts(recvIP, serverMac, recvStr);

				LogUtil.writeLog("receive_recvStr==:" + recvStr);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
			LogUtil.writeLog("服务器连接失败." + e1);
		} catch (UnknownHostException e) {
			LogUtil.writeLog("未找到服务器" + e);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 发送广播
	private void sendBroadcasts(String recvIP, String serverMac, String recvStr) {
		// Same action as the TCPService heartbeat broadcast, but with serverIp, serverMac and
		// recvStr extras instead of what and info.
		Intent intent = new Intent("com.tallevo.view.MainActivity");
		Bundle bundle = new Bundle();
		bundle.putString("serverIp", recvIP);
		bundle.putString("serverMac", serverMac);
		bundle.putString("recvStr", recvStr);
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

}
