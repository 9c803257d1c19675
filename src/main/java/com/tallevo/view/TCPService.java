/*
 * Keeps a heartbeat TCP connection to a device on port 8010. An onStartCommand carrying isSocket
 * starts MainSocketConnect, which connects on a new thread and hands the socket to a Heartbeat
 * running on a thread of its own. Each Heartbeat round sends a command 0x04 frame unless
 * ApplicationData.isReconnection is set, reads one reply with a 3 s timeout and broadcasts it to
 * the "com.tallevo.view.MainActivity" action. End of stream, a failed write or a fourth timed-out
 * round stops the loop and reconnects with retry on. TimeCount, when its countdown ends, sets to
 * false a boolean preference keyed by the MAC.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.tallevo.util.ApplicationData;
import com.tallevo.util.ByteUtils;
import com.tallevo.util.LogUtil;
import com.tallevo.util.PreferenceUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPService extends android.app.Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.writeLog("intent:" + intent);
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getBoolean("isSocket", false)) {
				String serverIp = bundle.getString("serverIp");
				String serverMac = bundle.getString("serverMac");
				boolean isAdd = bundle.getBoolean("isAdd", false);
				// With isAdd, as on a reconnect, a failed connect is tried again.
				MainSocketConnect(serverIp, serverMac, isAdd);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * socket连接
	 */
	public void MainSocketConnect(final String serverIp,
			final String serverMac, final boolean isUpdate) {
		new Thread() {
			public void run() {
				try {
					LogUtil.writeLog("========建立连接=========");
					// UnknownHostException is caught first, so an unresolvable host is never
					// retried. Only other I/O failures retry.
					Socket socket = new Socket(serverIp, 8010);
					LogUtil.writeLog("========连接中=========");
					if (socket != null && !socket.isClosed()
							&& socket.isConnected()) {
						// The Heartbeat gets its own thread, so this connect thread ends once the
						// socket is handed over.
						new Thread(new Heartbeat(socket, serverIp, serverMac))
								.start();
						LogUtil.writeLog("========连接成功=========");
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					if (isUpdate) {// 重连失败: 5秒后再试
						try {
							sleep(5000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Each retry starts a fresh thread and the failing thread then ends.
						// Attempts repeat every 5 s until one connects.
						MainSocketConnect(serverIp, serverMac, true);
					}
				}
			}
		}.start();
	}

	/**
	 * socket心跳监测
	 */
	class Heartbeat implements Runnable {
		/**
		 * Timestamps and flags for one round. received and delayTooLong let the read run only once
		 * per send. They are reset only after a send, so while sends are paused no further reads
		 * happen once a round has been received or has timed out.
		 */
		long sendTime = System.currentTimeMillis();
		long receiveTime = System.currentTimeMillis();
		boolean received = false;
		boolean delayTooLong = false;

		private int delayMillis;
		/**
		 * Separates the hex reply from the MAC in the broadcast info string.
		 */
		private String split = "\r\n";
		/**
		 * Set to null after each send. It becomes non-null only when a read returns without
		 * throwing, so a read timeout leaves the round unreceived.
		 */
		private String serverString = "";
		private Socket socket;
		private DataOutputStream out;
		private DataInputStream in;
		private String serverIp;
		private String serverMac;

		private boolean isRun = true;

		public Heartbeat(Socket socket, String serverIp, String serverMac) {
			this.socket = socket;
			this.serverMac = serverMac;
			this.serverIp = serverIp;
			// A reply after more than 3000 ms counts as a timeout, and a read waits no longer.
			this.delayMillis = 3000;
			try {
				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());
				// With this timeout, in.read throws SocketTimeoutException after 3000 ms. The
				// IOException catch at the read takes it, which leaves serverString null.
				socket.setSoTimeout(delayMillis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Counts timed-out rounds in total, not in a row. It resets only after passing 3, so the
		 * fourth timed-out round triggers a reconnect.
		 */
		private int num;

		// 重连
		private void restartConnected() {
			// Stops this loop after its current pass and starts a new connect before closing the
			// old socket. Setting socket to null makes the later checks in the pass skip the read.
			isRun = false;
			MainSocketConnect(serverIp, serverMac, true);
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		public void run() {
			while (isRun) {
				try {
					if (ApplicationData.isReconnection) {
						LogUtil.writeLog("socket_已停止发送");
					} else {
						if (socket != null && !socket.isClosed()
								&& socket.isConnected()) {
							out.write(ByteUtils.sendByteArray(serverMac,
									(byte) 0x04, ""));
							out.flush();
							sendTime = System.currentTimeMillis();
							receiveTime = System.currentTimeMillis();
							received = false;
							delayTooLong = false;
							serverString = null;
							LogUtil.writeLog("socket_发送中>>>Mac:" + serverMac);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.writeLog("1_IO异常..>>>" + e.getMessage());
					restartConnected();
				}

				// 数据接收
				if (!received && !delayTooLong) {
					int count = 0;// 记录读取数据长度
					try {
						LogUtil.writeLog("准备接收数据>>>-------1------");

						if (socket != null && !socket.isClosed()
								&& socket.isConnected()) {
							String rev = "";
							byte[] buffer = new byte[512];
							LogUtil.writeLog("准备接收数据>>>-------2------");
							// Broadcast extras are what 873 and info, the hex of the bytes read
							// followed by CRLF and the MAC.
							count = in.read(buffer);
							if (count != -1) {
								LogUtil.writeLog("准备接收数据>>>-------3------");
								String temp = ByteUtils.getPrintHex(buffer,
										count) + split + serverMac;
								// 抛广播UI处理
								Intent intent = new Intent(
										"com.tallevo.view.MainActivity");
								Bundle bundle = new Bundle();
								bundle.putInt("what", 873);
								bundle.putString("info", temp);
								intent.putExtras(bundle);
								sendBroadcast(intent);
								rev += temp;
							} else if (count < 0) {
								LogUtil.writeLog("2_准备重连..>>>" + count);
								restartConnected();
								// On end of stream, break leaves the loop at once, without the 5 s
								// sleep.
								break;
							}
							serverString = rev;
						} else {
							LogUtil.writeLog("连接已关闭..>>>");
						}
					} catch (IOException e) {
						e.printStackTrace();
						LogUtil.writeLog("3_IO异常..>>>" + e.getMessage());
					}
					// Example: a reply read 200 ms after the send gives received true and an
					// elapsed time of 200, which counts as no timeout.
					receiveTime = System.currentTimeMillis();
					if (serverString != null) {
						received = true;
						LogUtil.writeLog("接收成功>>>" + (receiveTime - sendTime));
					}
					if ((receiveTime - sendTime) > delayMillis) {
						delayTooLong = true;
						num++;
						LogUtil.writeLog("接收超时>>>" + (receiveTime - sendTime));
					}
					if (num > 3) {
						num = 0;
						LogUtil.writeLog("5_准备重连..>>>");
						restartConnected();
					}
					LogUtil.writeLog("接收时间>>>-------------" + (receiveTime - sendTime));
				}

				try {
					// Five seconds separate rounds, so one heartbeat is sent about every 5 s plus
					// the read wait.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					LogUtil.writeLog("7-----SocketConModel:" + e);
				}
			}
		}
	}

	class TimeCount extends CountDownTimer {
		private String serverMac;
		private PreferenceUtil preferences;

		public TimeCount(long millisInFuture, long countDownInterval,
				String serverMac) {
			super(millisInFuture, countDownInterval);
			this.serverMac = serverMac;
			// Preferences come from the application context; serverMac is the preference key.
			preferences = PreferenceUtil.getInstance(getApplicationContext());
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			LogUtil.writeLog("发送结束..." + preferences.getPreBooleanValue(serverMac));
			preferences.setPreBooleanValue(serverMac, false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
