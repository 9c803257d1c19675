package com.tallevo.view;

/**
 * 帮助: 网络设置
 */
public class WLSZActivity extends QSFWActivity {

	@Override
	public void initUI() {
		super.initUI();
		showText("网络设置", "在设置中选择“网络设置”，填写空气宝要连接的Wi-Fi名称和密码（不少于8位）。\n"
				+ "选择DHCP时自动获取地址；选择静态IP时须填写IP地址、子网掩码和网关。\n"
				+ "保存后配置发送到空气宝，空气宝会自动重启并连接新的网络。");
	}

}
