/*
 * Settings screen that opens its own TCP connection to the device at serverIp, port 8010, and
 * opens the sub-screens. A configuration string returned by InitSetActivity or SendSetActivity
 * (result code 10 or 20) is sent as command 19 while a progress dialog and a 3 s timer run.
 * sendData does one write and one read per call on a new thread, and posts the reply to handler as
 * what 7 (configuration), 8 (restart) or 10 (error), which undateUI acts on. A reply containing OK
 * sends command -1 to restart the device, and the restart reply finishes the screen with result
 * 101. isSend and isSucceed record which step is pending, and the timer reports a failure if
 * isSend is still set when it ends.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.ByteUtils;
import com.tallevo.util.LogUtil;
import com.tallevo.util.TextUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Opened in regUIEvent and closed in onDestroy; in and out wrap its streams and are used only
	 * by sendData.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * Set only after the connect in regUIEvent succeeds; it gates both device screens and every
	 * sendData call.
	 */
	private boolean isConnect;// socket连接
	/**
	 * True from the moment a configuration is sent until a failure, an error message or the
	 * restart reply clears it.
	 */
	private boolean isSend;
	private String serverIp;
	private String serverMac;
	/**
	 * Set once the device has accepted the configuration and the restart has been sent; onFinish
	 * uses it to pick the failure text.
	 */
	private boolean isSucceed;
	private TextView tvInitset;
	private TextView tvThreshold;
	private TextView tvRegLogin;
	private TextView tvChartEngine;
	private TextView tvAbout;
	private TextView tvHelp;
	private ExecutorService mExecutorService;
	/**
	 * Only onFinish does anything; a 3000 ms run with 1000 ms ticks leaves onTick empty.
	 */
	private TimeCount time = new TimeCount(3000, 1000);
	private String yangan;

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// If isSend was cleared first, because a reply or an error arrived, the timer ends
			// without posting anything.
			if (isSend) {
				if (isSucceed) {
					Message msgs = new Message();
					msgs.what = 10;
					msgs.obj = "重启设备失败,请重试";
					handler.sendMessage(msgs);
				} else {
					Message msgs = new Message();
					msgs.what = 10;
					msgs.obj = "配置失败，请重试";
					handler.sendMessage(msgs);
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	@Override
	public void undateUI(Message msg) {

		// For what 7 and 8, info is the hex text that sendData built with getPrintHex; for what
		// 10, it is the message text.
		String info = (String) msg.obj;
		switch (msg.what) {
		case 7:// EVENT_CONFIG

			LogUtil.writeLog("---------EVENT_CONFIG----------:"
					+ ByteUtils.decode(info));
			// The restart is sent only while isSend holds, so a reply that arrives after a failure
			// has been handled does not restart the device. The progress dialog stays open until
			// the restart reply or the timer.
			if (ByteUtils.decode(info).contains("OK") && isSend) {
				isSucceed = true;
				sendData((byte) -1, "");
				AppManager.showToastMessage("配置成功,正在重启");
			} else {
				// Clearing isSend here keeps the running timer from posting a second failure.
				isSend = false;
				AppManager.showToastMessage("配置失败请重试");
				dimissProgressDialog();
			}
			break;
		case 8:// EVENT_RESTART
			LogUtil.writeLog("---------EVENT_RESTART----------:"
					+ ByteUtils.decode(info));
			isSend = false;
			isSucceed = false;
			// The caller gets serverMac as it stands, which onActivityResult may have replaced
			// with the value returned by the sub-screen.
			if (info != null) {
				Intent it = new Intent();
				it.putExtra("serverMac", serverMac);
				it.putExtra("serverIp", serverIp);
				setResult(101, it);
				this.finish();
			} else {
				AppManager.showToastMessage("重启设备失败,请手动");
			}
			pd = null;
			break;
		case 10:// 错误
			// The toast shows only while an exchange is pending, so a late error after success or
			// failure stays silent. The dialog is dismissed either way.
			if (isSend) {
				AppManager.showToastMessage(info);
			}
			isSend = false;
			dimissProgressDialog();
			break;

		default:
			break;
		}

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_setting);
		tvInitset = getTextView(R.id.tv_initset);
		tvInitset.setOnClickListener(this);
		tvThreshold = getTextView(R.id.tv_threshold);
		tvThreshold.setOnClickListener(this);
		tvRegLogin = getTextView(R.id.tv_regLogin);
		tvRegLogin.setOnClickListener(this);
		tvChartEngine = getTextView(R.id.tv_chartEngine);
		tvChartEngine.setOnClickListener(this);
		tvAbout = getTextView(R.id.tv_about);
		tvAbout.setOnClickListener(this);
		tvHelp = getTextView(R.id.tv_help);
		tvHelp.setOnClickListener(this);

		setTitleText("设置");
		// regUIEvent connects to serverIp, so it relies on initUI having run first.
		serverIp = getIntent().getStringExtra("serverIp");
		serverMac = getIntent().getStringExtra("serverMac");
		yangan = getIntent().getStringExtra("yangan");
		LogUtil.writeLog("serverIp:" + serverIp);
		LogUtil.writeLog("serverMac:" + serverMac);
		// While this flag is true, the TCPService heartbeat loop skips its sends, so this screen's
		// exchanges run without the heartbeat writing to the device.
		ApplicationData.isReconnection = true;
	}

	@Override
	public void regUIEvent() {
		// Creating a Socket blocks until the connect ends, so the connect runs on a pool thread
		// and isConnect is set from there.
		mExecutorService = Executors.newCachedThreadPool();

		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtil.writeLog("---------建立连接----------:");
					// If the connect throws, isConnect stays false and the two device entries show
					// a toast instead of opening.
					socket = new Socket(serverIp, 8010);
					out = new DataOutputStream(socket.getOutputStream());
					in = new DataInputStream(socket.getInputStream());
					LogUtil.writeLog("---------连接中----------:");
					if (!socket.isClosed() && socket.isConnected()) {
						isConnect = true;
						LogUtil.writeLog("---------连接成功----------:" + true);
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					isConnect = false;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭本界面与空气宝的连接
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_initset:
			// Request codes 1, 2 and 3 are passed, but onActivityResult switches on resultCode
			// only.
			if (isConnect) {
				startActivityForResult(
						new Intent(this, InitSetActivity.class).putExtra(
								"serverMac", serverMac).putExtra("serverIp",
								serverIp), 1);
			} else {
				AppManager.showToastMessage("未连接空气宝");
			}
			break;
		case R.id.tv_threshold:
			if (isConnect) {
				startActivityForResult(
						new Intent(this, SendSetActivity.class).putExtra(
								"serverMac", serverMac).putExtra(
								"yangan", yangan), 2);
			} else {
				AppManager.showToastMessage("未连接空气宝");
			}
			break;
		// Login and the two info screens open whether or not the device is connected.
		case R.id.tv_regLogin:
			startActivityForResult(
					new Intent(this, LoginActivity.class), 3);
			break;
		case R.id.tv_help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.tv_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String is_data = "";
		// Codes 10 and 20 both carry "datas" and "serverMac". An empty "datas" is dropped
		// silently. Example: code 10 with a non-empty "datas" sends command 19; a reply with OK
		// sends command -1; the restart reply then ends the screen with result 101.
		switch (resultCode) {
		case 10:
			if (data != null) {
				is_data = data.getStringExtra("datas");
				if (!TextUtil.checkIsEmpty(is_data)) {
					if (isConnect) {
						LogUtil.writeLog("-------datas----------" + is_data);
						serverMac = data.getStringExtra("serverMac");
						showProgressDialog("发送中..", false);
						// isSend is set before sendData starts its thread, so the reply checked in
						// case 7 always finds it true.
						time.start();
						isSend = true;
						sendData((byte) 19, is_data);
					} else {
						AppManager.showToastMessage("未连接");
					}
				}
			} else {
				AppManager.showToastMessage("配置失败");
			}
			break;

		case 20:
			is_data = data.getStringExtra("datas");
			if (!TextUtil.checkIsEmpty(is_data)) {
				if (isConnect) {
					LogUtil.writeLog("-------datas----------" + is_data);
					serverMac = data.getStringExtra("serverMac");
					showProgressDialog("发送中..", false);
					time.start();
					isSend = true;
					sendData((byte) 19, data.getStringExtra("datas"));

				} else {
					AppManager.showToastMessage("未连接");
				}
			}
			break;

		default:
			break;
		}
	}

	// 发送数据
	private void sendData(final byte cmd, final String data) {
		// Each call starts a new thread and takes one in.read of up to 512 bytes as the whole
		// reply. This socket has no read timeout, so the read blocks until data arrives, the
		// stream ends or the socket is closed. The 3 s timer covers the screen in the meantime.
		new Thread() {
			@Override
			public void run() {
				if (isConnect) {
					try {
						out.write(ByteUtils.sendByteArray(serverMac, cmd, data));
						int count = 0;// 记录读取数据长度
						byte[] buffer = new byte[512];
						try {
							count = in.read(buffer);
							// A command other than 19 or -1 posts nothing, and a read of 0 bytes
							// posts nothing either.
							if (count > 0) {
								Message msg = new Message();
								switch (cmd) {
								case 19:// 配置设备
									msg.obj = ByteUtils.getPrintHex(buffer, count);
									msg.what = 7;
									handler.sendMessage(msg);
									break;
								case -1:// 重启设备
									msg.obj = ByteUtils.getPrintHex(buffer, count);
									msg.what = 8;
									handler.sendMessage(msg);
									break;
								}
							} else if (count < 0) {
								LogUtil.writeLog("8-----SocketConModel_count:"
										+ count);
								Message msg = new Message();
								msg.what = 10;
								msg.obj = "连接已断开，请重新进";
								handler.sendMessage(msg);
							}
						} catch (IOException e) {
							e.printStackTrace();
							// Closing the socket in onDestroy makes a blocked read throw; the
							// isClosed check keeps that case silent.
							if (!socket.isClosed()) {
								Message msg = new Message();
								msg.what = 10;
								msg.obj = "发送失败";
								handler.sendMessage(msg);
							}
							LogUtil.writeLog("5-----SocketConModel:" + e);
						}
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 10;
						msg.obj = "发送失败";
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 10;
					msg.obj = "socket连接失败";
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

}
