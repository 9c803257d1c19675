/*
 * Finds a single box's MAC address and then keeps a heartbeat going to it over TCP. Discovery
 * repeats a 0x04 packet every 3 seconds and posts each reply's hex as message 3. The handler
 * parses the MAC into singleMac and starts run(), which posts message 2 with the connection state.
 * Message 2 starts a timer that sends a 0x04 packet carrying the MAC every 5 seconds and posts
 * message 1, which starts a single read whose bytes are logged.
 */
package com.tallevo.model;

import android.os.Handler;
import android.os.Message;

import com.tallevo.util.ApplicationData;
import com.tallevo.util.ByteUtils;
import com.tallevo.util.LogUtil;
import com.tallevo.util.StrUtil;
import com.tallevo.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects in two stages: a discovery socket to the single box's address on port 8010 yields
 * singleMac, then run() opens the working socket to the same address and port.
 */
public class SocketConnectionSingle implements Runnable{
	/**
	 * Volatile because the handler's thread writes it while the discovery sender thread reads it
	 * in its loop condition.
	 */
	private volatile String singleMac = null;
	public Socket socket;
	public OutputStream out;
	public InputStream in;
	public boolean isConnect=false;
	private Handler handler;
	public SocketConnectionSingle(){
	}
	public SocketConnectionSingle(Handler handler) {
		this.handler=handler;
		LogUtil.writeLog("--------SocketConnectionSingle:");
		getSingleMac();
	}
	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that builds this
	 * object, and every case runs on that thread; as a field initializer it exists before the
	 * constructor calls getSingleMac.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 1:
					readDatas();
					break;
				case 2:
					// The heartbeat starts only when run() reported a connected socket.
					if(StrUtil.nullToBoolean(msg.obj)){
						Timer timer = new Timer();
						// The first tick comes after 1 s and then every 5 s on the Timer's own
						// thread; each tick writes one packet and then asks the handler for one
						// read.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								writeDatas();
								Message message = myHandler.obtainMessage();
								message.what = 1;
								myHandler.sendMessage(message);
							}
						}, 1000, 5000); 
					}
					break;
				case 3:
					String info = (String) msg.obj;
					// Each discovery chunk arrives here; a chunk without a MAC sets singleMac back
					// to null, so only the chunk that holds the MAC starts the working connection.
					singleMac = ByteUtils.getMacAddress(info);
					if(singleMac!=null){
						initiate();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 用来写入消息
	 */
	private void writeDatas() {
		try {
			// Runs on the Timer thread and uses the out stream set in run(); a failed write is
			// only logged, and the next tick tries again.
			out.write(ByteUtils.sendByteArray(singleMac,(byte) 0x04, ""));
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.writeLog("4-----SocketConModel:"+e);
		}
	}
	/**
	 * 接受数据
	 */
	private void readDatas() {
		new Thread(){
			public void run() {
				try {
					byte[] byt=new byte[1024];
					// Blocks for at most 3 s because of setSoTimeout; a timeout arrives as an
					// IOException and is logged below.
					int count=in.read(byt);
					if(count>0){
						LogUtil.writeLog("info:"+ByteUtils.getPrintHex(byt, count));
					}
				} catch (IOException e) {
					LogUtil.writeLog("5-----SocketConModel:"+e);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 通过异步线程建立连接
	 */
	private void initiate(){
		new Thread(this).start();
	}
	@Override
	public void run() {
		try {
			// Runs only after message 3 has set singleMac, which the heartbeats carry.
			socket = new Socket(ApplicationData.SINGLE_BOX, 8010);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			// 每次读最多等3秒, 在下一次心跳之前结束, 读线程不会越积越多
			socket.setSoTimeout(3000);
			isConnect=socket.isConnected();
			Message msg = myHandler.obtainMessage();
			msg.obj = socket.isConnected();
			msg.what = 2;
			myHandler.sendMessage(msg);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			LogUtil.writeLog("1-----SocketConModel:"+e);
		} catch (SocketException e) {
			e.printStackTrace();
			LogUtil.writeLog("2-----SocketConModel:"+e);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.writeLog("3-----SocketConModel:"+e);
		}
	}
	private void getSingleMac(){
		new Thread(){
			InputStream inputStream;
			OutputStream outputStream;
			@Override
			public void run() {
				try {
					final Socket singleSocket = new Socket(ApplicationData.SINGLE_BOX, 8010);
					outputStream = singleSocket.getOutputStream();
					inputStream = singleSocket.getInputStream();
					new Thread(){
						public void run() {
							// Keeps sending while singleMac is null or empty; once the reader has
							// closed the socket, a write throws and the break ends the loop.
							while(TextUtil.checkIsEmpty(singleMac)){
								try {
									outputStream.write(ByteUtils.sendByteArray(singleMac,(byte) 0x04, ""));
									Thread.sleep(3000);
								} catch (IOException e) {
									e.printStackTrace();
									break;// 发现连接已断开
								} catch (InterruptedException e) {
									// An interrupted sleep is ignored and the loop goes on.
									e.printStackTrace();
								}
							}	
						}
					}.start();
					new Thread(){
						public void run() {
							try {
								byte[] byt=new byte[1024];
								// Reads until a reply yields the MAC, which the handler then sets
								// as singleMac and which ends the sender above.
								int count;
								while ((count=inputStream.read(byt))>0) {
									Message msg = myHandler.obtainMessage();
									msg.obj = ByteUtils.getPrintHex(byt, count);
									msg.what = 3;
									myHandler.sendMessage(msg);
									// Tests the same hex text itself, so reading stops as soon as
									// the MAC has been posted, without waiting for the handler to
									// run.
									if (ByteUtils.getMacAddress((String) msg.obj)!=null) {
										break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Discovery is over, or its socket broke: it is closed either way.
							try {
								singleSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
