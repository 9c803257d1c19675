/*
 * Splash screen: initUI starts a thread that sleeps 2 s and then posts what 272, and the handler
 * opens MainActivity and finishes.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tallevo.android.R;

public class WelcomeActivity extends BaseActivity {

	private WelcomeThread thread;

	/**
	 * The no-argument Handler binds to the looper of the main thread that creates the activity, so
	 * startActivity runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 272:
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				thread.interrupt();
				WelcomeActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.welcome_layout);
		thread = new WelcomeThread();
		thread.start();
	}

	@Override
	public void regUIEvent() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 启动页未满2秒就退出时, 不再打开主界面
		thread.interrupt();
		// Drops a 272 message the thread may already have posted before the interrupt.
		mHandler.removeMessages(272);
	}

	public class WelcomeThread extends Thread {
		@Override
		public void run() {
			try {
				// An interrupt during the sleep jumps to the catch, so nothing is posted.
				Thread.sleep(2000);
				Message msg = new Message();
				msg.what = 272;
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
