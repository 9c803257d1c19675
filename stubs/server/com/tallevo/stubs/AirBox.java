/*
 * Stand-in for the air box (空气宝), a device that can't be had here. It answers on UDP and TCP
 * port 8010 of one address in the frame that com.tallevo.util.ByteUtils describes: the probe
 * (cmd 0) with its MAC, the heartbeat (cmd 4) with readings that change over time, the config
 * (cmd 19) by storing its "\r\nKEY=VALUE\r\n" lines and answering "OK", and the restart (cmd -1).
 * Runs alone (java stubs/server/com/tallevo/stubs/AirBox.java [mac] [address]) or in-process.
 */
package com.tallevo.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AirBox {

	public final String mac;

	/** The settings that config frames carried, by key. */
	public final Map<String, String> config = new ConcurrentHashMap<>();

	/** The readings of the last heartbeat reply, by key. */
	public final Map<String, String> lastReadings = new ConcurrentHashMap<>();

	public volatile int restarts;

	private final byte[] macBytes = new byte[6];

	private final long started = System.currentTimeMillis();

	private final DatagramSocket udp;

	private final ServerSocket tcp;

	public AirBox(String mac, String address) throws IOException {
		this.mac = mac.toUpperCase(Locale.ROOT);
		for (int i = 0; i < 6; i++) {
			macBytes[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		}
		InetAddress host = InetAddress.getByName(address);
		udp = new DatagramSocket(new InetSocketAddress(host, 8010));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(host, 8010));
		new Thread(this::serveUdp, "box-udp-" + mac).start();
		new Thread(this::serveTcp, "box-tcp-" + mac).start();
	}

	public void stop() throws IOException {
		udp.close();
		tcp.close();
	}

	private void serveUdp() {
		byte[] buffer = new byte[512];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (packet.getLength() >= 11 && buffer[0] == (byte) 0xA5 && buffer[1] == 0) {
					byte[] reply = frame((byte) 0, "");
					udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try {
				Socket socket = tcp.accept();
				new Thread(() -> talk(socket), "box-link-" + mac).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads frames from one link and answers each one addressed to this box (or to none). */
	private void talk(Socket socket) {
		try (Socket link = socket) {
			DataInputStream in = new DataInputStream(link.getInputStream());
			OutputStream out = link.getOutputStream();
			while (!tcp.isClosed()) {
				byte[] head = new byte[10];
				in.readFully(head);
				byte[] body = new byte[((head[8] & 0xff) << 8) | (head[9] & 0xff)];
				in.readFully(body);
				in.readByte();
				boolean mine = true;
				boolean none = true;
				for (int i = 0; i < 6; i++) {
					mine &= head[2 + i] == macBytes[i];
					none &= head[2 + i] == 0;
				}
				if (head[0] != (byte) 0xA5 || !(mine || none)) {
					continue;
				}
				String answer = answer(head[1], new String(body, StandardCharsets.UTF_8));
				if (answer != null) {
					out.write(frame(head[1], answer));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	private String answer(byte cmd, String data) {
		switch (cmd) {
		case 4:
			return readings();
		case 19:
			for (String line : data.split("\r\n")) {
				int split = line.indexOf('=');
				if (split > 0) {
					config.put(line.substring(0, split), line.substring(split + 1));
				}
			}
			System.out.println("box " + mac + " config: " + config);
			return "OK";
		case -1:
			restarts++;
			System.out.println("box " + mac + " restarting");
			return "RESTART";
		default:
			return null;
		}
	}

	/** Readings that drift with time around values set by the MAC. */
	private String readings() {
		double t = (System.currentTimeMillis() - started) / 1000.0;
		int seed = Math.abs(mac.hashCode());
		lastReadings.put("TEMP", String.format(Locale.ROOT, "%.1f", 18 + seed % 10 + Math.sin(t / 30)));
		lastReadings.put("HUMI", String.valueOf(35 + seed % 30 + Math.round(3 * Math.sin(t / 45))));
		lastReadings.put("CO2", String.valueOf(450 + seed % 400 + Math.round(40 * Math.sin(t / 20))));
		lastReadings.put("HCHO", String.format(Locale.ROOT, "%.3f", 0.02 + seed % 7 / 100.0 + 0.005 * Math.sin(t / 25)));
		lastReadings.put("TVOC", String.format(Locale.ROOT, "%.2f", 0.1 + seed % 5 / 10.0 + 0.05 * Math.sin(t / 35)));
		lastReadings.put("SMOKE", String.valueOf(seed % 3));
		StringBuilder data = new StringBuilder();
		for (String key : new String[] { "TEMP", "HUMI", "CO2", "HCHO", "TVOC", "SMOKE" }) {
			data.append("\r\n").append(key).append('=').append(lastReadings.get(key)).append("\r\n");
		}
		return data.toString();
	}

	private byte[] frame(byte cmd, String data) {
		byte[] body = data.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[11 + body.length];
		frame[0] = (byte) 0xA5;
		frame[1] = cmd;
		System.arraycopy(macBytes, 0, frame, 2, 6);
		frame[8] = (byte) (body.length >> 8);
		frame[9] = (byte) body.length;
		System.arraycopy(body, 0, frame, 10, body.length);
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	public static void main(String[] args) throws IOException {
		AirBox box = new AirBox(args.length > 0 ? args[0] : "ACCF23A1B2C3", args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("air box " + box.mac + " on " + (args.length > 1 ? args[1] : "127.0.0.1") + ":8010");
	}
}
