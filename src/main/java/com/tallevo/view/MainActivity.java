/*
 * Runs the home screen: weather for the current city above a pager of sensor-device pages, inside
 * a pull-to-refresh scroll view. Pulling down starts a location fix, which arrives as message 6
 * and is sent to SetSensorData.getJHCity. Pulling up, and also startup, fetch the device list on a
 * background thread through Tools.getServerData. A broadcast receiver turns socket intents into
 * message 9 (add a device page) or message 3 (update a page). Every background path reports back
 * by posting to the shared handler, and undateUI switches on those what codes. Paired values
 * travel as one string joined by the CRLF separator.
 */
package com.tallevo.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallevo.android.R;
import com.tallevo.model.GetLocationService;
import com.tallevo.model.SetSensorData;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.LogUtil;
import com.tallevo.util.NetworkUtil;
import com.tallevo.util.TextUtil;
import com.tallevo.util.Tools;
import com.tallevo.widget.ViewPagerLoading;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;

/**
 * 首页
 * 
 */

public class MainActivity extends BaseActivity {
	
	/**是否连接空气宝**/
	private boolean isConMore = false;
	/**
	 * Replaced on each startLocation call, so onDestroy releases only the most recent client.
	 */
	private GetLocationService myLotion;
	
	/**
	 * Time of the last back press, used for the press-twice-to-exit check.
	 */
	private long oldTime = 0;
	
	/** viewPager挂载多个View**/
	private ViewPagerLoading viewPager;		
	private PullToRefreshScrollView pullScrollView;
	private SocketBroadcast broadcast;
	
	/**
	 * Used to set up share platforms, to share, and to look up SSO handlers in onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	
	/**
	 * 更新UI
	 */
	@Override
	public void undateUI(Message msg) {
		// The codes posted from this class are 6 from startLocation, 9 and 3 from SocketBroadcast,
		// and 1234 from the refresh listener and getCity. Codes 309 and 310 are not posted here.
		switch (msg.what) {
		case 309://从选择城市（GPS定位,自动切换城市）
			String city = (String) msg.obj;
			LogUtil.writeLog("===135=====city:"+city);
			if(NetworkUtil.hasInternet(this)){
				
				// showDialog asks before switching only when the located city differs from the one
				// on screen.
				showDialog(city);
				
			}else{
				AppManager.showToastMessage("未连接网络");
			}
			break;
		case 310://从选择城市返回
			String initcity = (String) msg.obj;
			getCity(initcity);
			break;
		case 9:
			// The first device page sets isConMore. Code 3 updates and the Settings extras depend
			// on this flag.
			isConMore=true;
			String str = (String) msg.obj;
			
			LogUtil.writeLog("sendData:"+str);
			
			// obj has the form "ip\r\nmac". If it has no separator, index 1 throws
			// ArrayIndexOutOfBoundsException.
			String serverIp = str.split(split)[0];
			String serverMac = str.split(split)[1];
			initSensorData(serverIp, serverMac);
			
			pullScrollView.onRefreshComplete();
			break;
		case 3:
			//设置连接
			String mssg = (String) msg.obj;
			String info = mssg.split(split)[0];
			String macs = mssg.split(split)[1];
			// Updates that arrive before any page exists are dropped. The page's location label is
			// read from preferences under "loc" followed by the MAC.
			if(isConMore)viewPager.updateAdapter(info, macs,preferences.getPreStringValue("loc"+macs));
			break;
		case 6:// 保存位置信息
			String strs = (String) msg.obj;
		    // arg1 is the isPull value from startLocation: 1 for pull-down and 2 for the startup
		    // fix in regUIEvent.
		    int pull = msg.arg1;
			String lon = strs.split(split)[0];
			String lat = strs.split(split)[1];
			if(NetworkUtil.hasInternet(this)){
				SetSensorData.getJHCity(lon, lat, preferences, handler,pull);
			}else{
				AppManager.showToastMessage("未连接网络");
			}
			break;
		case 1234:
			String message = (String) msg.obj;
			if (!TextUtil.checkIsEmpty(message)) {
				AppManager.showToastMessage(message);
			}
			// Code 1234 ends the refresh animation in both directions. An empty message means no
			// toast.
			pullScrollView.onRefreshComplete();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Separator for two-value message strings. Neither value may contain CRLF.
	 */
	private static final String split = "\r\n";
	@SuppressLint("InflateParams")
	private void initSensorData(String serverIp,String serverMac){
		// The view is inflated with no parent. The pager receives it in the map together with the
		// IP, MAC and handler, and adds it as a page.
		View viewShow = LayoutInflater.from(this).inflate(R.layout.include_sensor_view, null);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("view", viewShow);
		map.put("serverMac", serverMac);
		map.put("serverIp", serverIp);
		map.put("handler", handler);
		
		viewPager.addView(map);
		
	}
	
	/**
	 * 初始化用户界面
	 */
	@Override
	public void initUI() {
		setContentView(R.layout.activity_main);
		
		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		viewPager = (ViewPagerLoading)findViewById(R.id.view_pager);
		
		// Both directions are enabled: pulling down refreshes weather and pulling up refreshes
		// devices. The proxy flags (true,false) label the header and (false,true) the footer.
		pullScrollView.setMode(PullToRefreshBase.Mode.BOTH);

		pullScrollView.getLoadingLayoutProxy(true, false).setPullLabel("下拉更新天气");
		pullScrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在更新天气");
		pullScrollView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开更新天气");
		
		pullScrollView.getLoadingLayoutProxy(false, true).setPullLabel("上拉更新空气宝");
		pullScrollView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在更新");
		pullScrollView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开更新空气宝");
		
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				if(NetworkUtil.hasInternet(MainActivity.this)){
					startLocation(1);
					Message msg = new Message();
					msg.obj = "";
					msg.what = 1234;
					// The refresh ends 3 s after the pull, whether or not location has finished.
					// When offline it ends after 1.5 s with a toast.
					handler.sendMessageDelayed(msg, 3000);
				}
				else{
					Message msg = new Message();
					msg.obj = "网络未连接";
					msg.what = 1234;
					handler.sendMessageDelayed(msg, 1500);
				}
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// 获取空气宝
				new Thread(){
					public void run() {
						Tools.getServerData(handler, true);
					}
				}.start();
				
			}			
		});
		
		//注册广播
		broadcast = new SocketBroadcast();
		// Sender intents must use this exact action. The receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.tallevo.view.MainActivity");
		registerReceiver(broadcast, filter);
		
		SetSensorData.initWeatherData(aq, preferences);
		new Thread(){
			public void run() {
				Tools.getServerData(handler, false);//首次获取服务器的空气宝
			}
		}.start();
		
	}
	
	/**设置对话框**/
	private void showDialog(final String gpscity){
		final String city = aq.id(R.id.tv_city).getText().toString();
		// Both dialog buttons end in getCity, as does the no-dialog path when the cities match.
		if(!gpscity.equals(city)){
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this)
			.setTitle("系统通知").setMessage(getResStr(R.string.detection_city)).setPositiveButton("是", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getCity(gpscity);
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getCity(city);
				}
			});
			
			dialog.show();
		}else getCity(city);
	}
	
	/**注册事件**/
	@Override
	public void regUIEvent() {
		// 2 marks the startup fix in message 6's arg1.
		if(NetworkUtil.hasInternet(this))startLocation(2);				//定位
		else AppManager.showToastMessage("未连接网络");
		ApplicationData.configPlatforms(this,mController);
		
		AppManager.checkVersion(this,aq);  //版本更新 
		
	}
	
	/**添加城市**/
	public void AddCity(View v){
		Intent it = new Intent(this,SelectCityActivity.class);
		// The selected city comes back as result code 100 with a "city" extra.
		it.putExtra("city",aq.id(R.id.tv_city).getText().toString());
		startActivityForResult(it, 1);
	}
	
	/**设置**/
	public void setting(View v){
		Intent intent = new Intent();
		intent.setClass(this,SettingsActivity.class);
		
		// The device extras are added only when a page exists. Settings still opens after the
		// toast, just without them.
		if(isConMore && viewPager.getMapViews()!=null && viewPager.getMapViews().size()>0){
			intent.putExtra("yangan", ((TextView)viewPager.getCurView().findViewById(R.id.tv_yw)).getText().toString());
			intent.putExtra("serverIp", viewPager.getCurrentIP());
			intent.putExtra("serverMac", viewPager.getCurrentMac());
			
		}else{
			AppManager.showToastMessage("未连接空气宝");
		}
		startActivityForResult(intent, 2);
	}
	
	/**分享**/
	public void UMShare(View v){
		ApplicationData.UMShare(this, mController);
	}
	
	
	
	/**回调函数**/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result resets ApplicationData.isReconnection, even one that neither case below
		// handles.
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		ApplicationData.isReconnection = false;
		
		// Dispatch is on the result code, not the request code. Case 100 reads data without a null
		// check, while case 101 checks it.
		switch(resultCode){
		case 100:
			getCity(data.getStringExtra("city"));
			break;
		case 101://连接空气宝
			if(data!=null){
				String is_Ip = data.getStringExtra("serverIp");
				String is_Mac = data.getStringExtra("serverMac");
				LogUtil.writeLog("101_serverIp："+is_Ip);
				LogUtil.writeLog("101_serverMac："+is_Mac);
				Intent service = new Intent(this, TCPService.class);
		        service.putExtra("isSocket", true);
		        service.putExtra("isAdd", true);
		        service.putExtra("serverIp", is_Ip);
		        service.putExtra("serverMac", is_Mac);
		        startService(service);
			}
			break;
		}
		
	}
	
	/** 开启线程 运行定位*/
	private void startLocation(final int isPull){
		// Uses ApplicationData.context rather than this activity.
		myLotion = new GetLocationService(ApplicationData.context);
		myLotion.opetateClient();
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				if(myLotion!=null){
					// Polls once a second with no timeout. The thread lives until getIsFinish
					// returns true.
					while(!myLotion.getIsFinish()){
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				//保存定位数据
				if(myLotion.myBDcoordinate != null){
				   Message msg = handler.obtainMessage();
				   // Longitude comes first, matching the split order in case 6.
				   msg.obj = myLotion.getLongValue()+split+myLotion.getLatValue();
				   msg.arg1 = isPull;
				   msg.what = 6;
				   handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	
	/**销毁**/
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(broadcast != null) unregisterReceiver(broadcast);
		if(myLotion!= null)myLotion.desClient();
	}
	
	//获取城市天气
	private String getCity(String city) {
		// An empty city skips the weather load but still posts 1234 to end the refresh.
		if (!TextUtil.checkIsEmpty(city)) {
			SetSensorData.getWeatherData(city, aq, preferences);
			aq.id(R.id.tv_city).text(city);

		}
		Message msg = new Message();
		msg.obj = "";
		msg.what = 1234;
		handler.sendMessageDelayed(msg, 1);

		// The return value is the city on screen; no caller in this class uses it.
		return aq.id(R.id.tv_city).getText().toString();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isTrue = false;
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
				long newTime = System.currentTimeMillis();
				
				// Back presses at t=0 and t=2500 each show the toast. A press at t=1500 broadcasts
				// "exit" and finishes. Only ACTION_DOWN of back is consumed.
				if(newTime-oldTime<2000){		
					sendBroadcast(new Intent("exit"));			//发送广播 关闭所有Activity
					finish();
				}else{
					AppManager.showToastMessage("再按一次退出");
					oldTime = newTime;
				}
				isTrue=true;
			}else  isTrue = super.dispatchKeyEvent(event);
		}else isTrue = super.dispatchKeyEvent(event);
		return isTrue;
	}
	
	
	/**
	 * Socket广播
	 */
	private class SocketBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				// 873 carries an info string for message 3. Any other value becomes message 9,
				// including a missing "what", which getInt reads as 0.
				if(bundle.getInt("what")==873){
					Message msg = new Message();
					msg.obj = bundle.getString("info");
					msg.what = 3;
					handler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.obj = bundle.getString("serverIp")+split+bundle.getString("serverMac");
					msg.what = 9;
					handler.sendMessage(msg);
				}
			}
		}
		
	}
}
