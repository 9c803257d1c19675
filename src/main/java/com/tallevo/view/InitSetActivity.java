/*
 * Edits the network settings of one device, identified by the serverMac and serverIp extras.
 * initUI fills the form from preferences stored under each field name plus serverMac, and the
 * radio group shows the static-IP fields only when that option is picked. Saving validates the
 * input and builds a CRLF-separated key=value string. It stores the fields per device and the
 * string under "data", then returns result 10 with serverMac, serverIp and the string as "datas".
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.TextUtil;

/**
 * 初始化设备界面
 */
public class InitSetActivity extends BaseActivity {

	private RadioGroup radioStatus;
	private LinearLayout linearJT;

	private String serverMac;

	private String serverIp;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_init_set);
		radioStatus=(RadioGroup) findViewById(R.id.radioStatus);
		linearJT=(LinearLayout) findViewById(R.id.linearJT);
		setTitleText("网络设置");
		setRightText("保存");

		// These extras key every stored setting, so reopening the form for the same device shows
		// its saved values.
		serverMac=getIntent().getStringExtra("serverMac");
		serverIp=getIntent().getStringExtra("serverIp");
		// 设置数据
		setDataView();
	}

	@Override
	public void regUIEvent() {
		// Only changes to the selection toggle linearJT; its initial visibility comes from the
		// layout.
		radioStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_dhcp:
					linearJT.setVisibility(View.GONE);
					break;
				case R.id.rb_jingtai:
					linearJT.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});
		
		aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The form is rejected only when location, network name and password are all
				// empty; the password may be empty but otherwise needs at least 8 characters, so
				// "1234567" fails.
				String et_location=aq.id(R.id.et_location).getText().toString();
				String wxName=aq.id(R.id.et_wx_name).getText().toString();
				String wxPassword=aq.id(R.id.et_wx_password).getText().toString();
				String etIPAddr=aq.id(R.id.et_ip_addr).getText().toString();
				String etSubNet=aq.id(R.id.et_sub_net).getText().toString();
				String etGateWay=aq.id(R.id.et_gate_way).getText().toString();
				// 1. 如果没有填任何数据，弹出提示框
				if (TextUtil.checkIsEmpty(et_location)
						&& TextUtil.checkIsEmpty(wxName)
						&& TextUtil.checkIsEmpty(wxPassword)) {
					AppManager.showToastMessage("数据不能为空");
				} 
				// 2. 如果填写密码小于8位
				else if (!TextUtil.checkIsEmpty(wxPassword) && wxPassword.length()<8) {
					AppManager.showToastMessage("密码填写有误");
				}
				// 3. 校验通过，组装数据并保存
				else
				{
					// 如果是静态ip，那么需要判断IP，子网，网关
					String dhcp="0";
					// dhcp is "1" when DHCP is checked and "0" otherwise, and it selects the data
					// format below.
					if (aq.id(R.id.rb_dhcp).isChecked()) {
						dhcp="1";
					}
					
					String data="";
					if (dhcp.equals("1")) {
						 // With name "home" and password "12345678" this gives
						 // "\r\nSSID=home\r\n\r\nKEY=12345678\r\n\r\nDHCP=1\r\n"; the static
						 // branch appends IPAddr, SubNet and GateWay entries the same way.
						 data="\r\nSSID="+wxName+"\r\n"+"\r\nKEY="+wxPassword+"\r\n"+"\r\nDHCP="+dhcp+"\r\n";
					}
					else{
						// Static mode needs all three addresses filled and each passing
						// isIpAddress; otherwise a toast is shown and nothing is saved.
						if (!TextUtil.checkIsEmpty(etIPAddr) && !TextUtil.checkIsEmpty(etSubNet) && !TextUtil.checkIsEmpty(etGateWay)) {
							if (TextUtil.isIpAddress(etIPAddr) && TextUtil.isIpAddress(etSubNet) && TextUtil.isIpAddress(etGateWay)) {

								if (TextUtil.checkIsEmpty(etIPAddr)) {
									serverMac=etIPAddr;
								}
								data="\r\nSSID="+wxName+"\r\n"+
									"\r\nKEY="+wxPassword+"\r\n"+
									"\r\nDHCP="+dhcp+"\r\n"+
									"\r\nIPAddr="+etIPAddr+"\r\n"+
									"\r\nSubNet="+etSubNet+"\r\n"+
									"\r\nGateWay="+etGateWay+"\r\n";
								
							}
							else{
								AppManager.showToastMessage("ip地址填写有误");
								return;
							}
								
						}
						else{
							AppManager.showToastMessage("静态数据不能为空");
							return;
						}
					}
					
					// Keys are the field name plus serverMac, the scheme setDataView reads, while
					// "data" is a single shared key overwritten by every save.
					preferences.setPreStringValue("loc"+serverMac, et_location);
					preferences.setPreStringValue("wxName"+serverMac, wxName);
					preferences.setPreStringValue("wxPassword"+serverMac, wxPassword);
					preferences.setPreStringValue("etIPAddr"+serverMac, etIPAddr);
					preferences.setPreStringValue("etSubNet"+serverMac, etSubNet);
					preferences.setPreStringValue("etGateWay"+serverMac, etGateWay);
					preferences.setPreStringValue("data", data);
					
					Intent it=new Intent();
					it.putExtra("serverMac", serverMac);
					it.putExtra("serverIp", serverIp);
					it.putExtra("datas", data);
					setResult(10,it);
					finish();
				}
				
			}
		});
		
	}

	
	private void setDataView() {

		String loc=preferences.getPreStringValue("loc"+serverMac);
		if (TextUtil.checkIsEmpty(loc)) {
			// A device with no saved location shows this default name, which is then saved along
			// with the form.
			loc="空气宝";
		}
		aq.id(R.id.et_location).text(loc);
		aq.id(R.id.et_wx_name).text(preferences.getPreStringValue("wxName"+serverMac));
		aq.id(R.id.et_wx_password).text(preferences.getPreStringValue("wxPassword"+serverMac));
		aq.id(R.id.et_ip_addr).text(preferences.getPreStringValue("etIPAddr"+serverMac));
		aq.id(R.id.et_sub_net).text(preferences.getPreStringValue("etSubNet"+serverMac));
		aq.id(R.id.et_gate_way).text(preferences.getPreStringValue("etGateWay"+serverMac));
	}

}
