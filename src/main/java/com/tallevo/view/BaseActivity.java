/*
 * Gives every screen shared setup and helpers. onCreate builds the handler, a reusable Message,
 * the AQuery wrapper and preferences, and registers a receiver for the "exit" broadcast. It then
 * calls the subclass's initUI and regUIEvent in that order and starts UDPService. A static count
 * of created-but-not-destroyed screens lets onDestroy stop UDPService only when the last one goes.
 * Messages sent to handler reach the subclass through undateUI. The remaining methods are
 * null-tolerant view, dialog, toast and resource helpers built on the fields set up in onCreate.
 */
package com.tallevo.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tallevo.android.R;
import com.tallevo.util.PreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends Activity {

	/**
	 * @ClassName: ExitBroadcast
	 * @Description: TODO(退出广播)
	 */
	private class ExitBroadcast extends BroadcastReceiver {

		/**
		 * The receiver of any screen that gets the "exit" action ends the whole process, not just
		 * this activity.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			System.exit(0);
			finish();
		}
	}

	/**
	 * One HTTP client per screen; subclasses post their requests through it.
	 */
	public AsyncHttpClient http = new AsyncHttpClient();

	/**
	 * Obtained once from handler in onCreate, so its target is that handler.
	 */
	public Message msg;

	public AQuery aq;


	public PreferenceUtil preferences;

	private TextView tvTitle;

	private String TAG;
	// pd属性是用于显示进程
	public ProgressDialog pd;

	public MyHandler handler;

	/** 未销毁的界面数, 最后一个销毁时才停止UDPService */
	private static int liveScreens;

	/**
	 * Holds the activity weakly so a queued message does not keep a finished screen alive; if the
	 * activity has been collected, the message is dropped instead of reaching undateUI.
	 */
	static class MyHandler extends Handler {
		WeakReference<BaseActivity> mActivity;

		MyHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();
			if (activity != null) {
				activity.undateUI(msg);
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the decrement in onDestroy; two open screens give 2, and closing one leaves
		// 1, so the service keeps running.
		liveScreens++;
		handler = new MyHandler(this);
		msg = handler.obtainMessage();
		aq = new AQuery(this);
		preferences = PreferenceUtil.getInstance(this);

		exit = new ExitBroadcast();
		registerReceiver(exit, new IntentFilter("exit"));
		
		// initUI runs after aq, handler and preferences exist because subclasses use them there;
		// regUIEvent comes after it so the views it binds are already inflated.
		initUI();
		regUIEvent();
		// Called by each screen; starting a service that is already running does not create a
		// second instance.
		startService(new Intent(this, UDPService.class));

	}

	/**
	 * @Description: TODO(显示ProgressDialog)
	 * @param @param message 提示信息
	 * @param @param canCancel    是否可以取消进程
	 * @return void
	 * @throws
	 */
	public void showProgressDialog(String message, boolean canCancel) {
		// The dialog is created lazily and reused until dimissProgressDialog clears it.
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setCancelable(canCancel);
		pd.setMessage(message);
		pd.show();

	}

	/**
	 * @Description: TODO(隐藏ProgressDialog)
	 * @param
	 * @return void
	 * @throws
	 */
	public void dimissProgressDialog() {

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			// Cleared so the next showProgressDialog builds a fresh dialog; cancelProgressDialog
			// keeps the instance instead.
			pd = null;
		}
	}

	/**
	 * @Description: TODO(取消ProgressDialog)
	 * @param
	 * @return void
	 * @throws
	 */
	public void cancelProgressDialog() {

		if (pd != null && pd.isShowing()) {
			pd.cancel();
		}
	}

	/**
	 * @Description: TODO(设置Title内容)
	 * @param @param str
	 * @return void
	 * @throws
	 */
	public void setTitleText(String str) {

		// The title view is looked up once and cached; on a layout without tv_title it stays null
		// and the text is skipped.
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.tv_title);
		}

		if (tvTitle != null) {
			tvTitle.setText(str);
		}
	}

	/**
	 * @Description: TODO(显示并设置右侧按钮文字)
	 * @param @param str
	 * @return void
	 * @throws
	 */
	public void setRightText(String str) {
		aq.id(R.id.tv_QueDing).visibility(View.VISIBLE);
		aq.id(R.id.tv_QueDing).text(str);
	}

	/**
	 * @Description: TODO(获取string资源中的内容)
	 * @param @param id
	 * @return String
	 * @throws
	 */
	public String getResStr(int id) {
		// Falls back to an empty string when the id is not a string resource, so this method never
		// returns null.
		String result = "";
		try {
			result = getResources().getString(id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void back(View v) {
		finish();
	}

	public void showError(String Message) {
		if (Message != null) {
			Log.e(TAG, Message);
		}
	}

	public ExpandableListView getExpandableListView(int id) {
		return (ExpandableListView) findViewById(id);
	}

	public TextView getTextView(int id) {
		return (TextView) findViewById(id);
	}

	public RadioButton getRadioButton(int id) {
		return (RadioButton) findViewById(id);
	}

	public RadioGroup getRadioGroup(int id) {
		return (RadioGroup) findViewById(id);
	}

	public EditText getEditText(int id) {
		return (EditText) findViewById(id);
	}

	public Button getButton(int id) {
		return (Button) findViewById(id);
	}

	public WebView getWebView(int id) {
		return (WebView) findViewById(id);
	}

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(getApplicationContext(), cls));
	}

	public ImageButton getImageButton(int id) {
		return (ImageButton) findViewById(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) findViewById(id);
	}

	public ListView getListView(int id) {
		return (ListView) findViewById(id);
	}

	public ViewPager getViewPager(int id) {
		return (ViewPager) findViewById(id);
	}

	public LinearLayout getLinearLayout(int id) {
		return (LinearLayout) findViewById(id);
	}

	public RelativeLayout getRelativeLayout(int id) {
		return (RelativeLayout) findViewById(id);

	}

	/**
	 * Returns the trimmed text, or an empty string for a null field, so "  abc " gives "abc".
	 */
	public String getEditTextString(EditText e) {
		String result = "";
		if (e == null) {
			result = "";
		} else {
			result = e.getText().toString().trim();
		}
		return result;
	}

	public void hideView(View v) {
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * @Description: TODO(隐藏空间,但是保留空间)
	 * @param @param v
	 * @return void
	 * @throws
	 */
	public void hideViewHasSpace(View v) {
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * @Description: TODO(显示视图)
	 * @param @param v
	 * @return void
	 * @throws
	 */
	public void showView(View v) {
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	public void enableView(View v) {
		if (v != null) {
			v.setEnabled(true);
		}
	}

	public void disableView(View v) {
		if (v != null) {
			v.setEnabled(false);
		}
	}

	private Toast toast;

	/**
	 * @Description: TODO(显示短时间的吐司)
	 * @param @param s
	 * @return void
	 * @throws
	 */
	public void showToatWithShort(String s) {
		// One Toast is reused so a new message replaces the one on screen rather than queuing
		// behind it; the duration is reset on each call because the short and long variants share
		// it.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), "",
					Toast.LENGTH_SHORT);
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setText(s);
		toast.show();
	}

	/**
	 * @Description: TODO(显示长时间的吐司)
	 * @param @param s
	 * @return void
	 * @throws
	 */
	public void showToatWithLong(String s) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), "",
					Toast.LENGTH_LONG);
		}
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setText(s);
		toast.show();
	}

	/**
	 * @Description: TODO(检查edittext数据是否为空)
	 * @param et
	 * @return boolean
	 * @throws
	 */
	public boolean checkEditContentIsNull(EditText et) {
		// Whitespace-only input counts as empty because getEditTextString trims it.
		boolean isNull = false;
		if (et == null) {
			isNull = true;
		} else if (getEditTextString(et).equals("")) {
			isNull = true;
		}
		return isNull;
	}

	private ExitBroadcast exit;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (exit != null) {
			unregisterReceiver(exit);
		}
		// Decrements first, then compares, so only the screen that takes the count from 1 to 0
		// stops UDPService.
		if (--liveScreens == 0) {
			stopService(new Intent(this, UDPService.class));
		}
	}

	/**
	 * @Description: TODO(初始化界面)
	 * @param
	 * @return void
	 * @throws
	 */
	public abstract void initUI();

	/**
	 * @Description: TODO(注册界面的事件)
	 * @param
	 * @return void
	 * @throws
	 */
	public abstract void regUIEvent();

	/**
	 * @Description: TODO(异步消息的处理)
	 * @param @param msg
	 * @return void
	 * @throws
	 */
	public abstract void undateUI(Message msg);

}
