/*
 * Sends configuration commands to the camera over two paths and reports each outcome to the
 * caller's Handler. sendCMD runs the native calls of an ICameraOperation on a new thread. It posts
 * 33 when the call returns a positive value, 34 otherwise, or 35 with a resolution list.
 * sendCommand instead sends text datagrams through senddata and posts 0 when a reply came back, 1
 * when none did. The constructor prepares both paths before either is used, and stopSocket
 * releases both; a Wi-Fi name the camera accepts on either path is also kept in SharedPreferences.
 */
package com.zennora.icamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class CmdSocket {
	/**
	 * Local UDP socket opened by socketinit on a free port; senddata sends on it and also waits on
	 * it for the reply.
	 */
	private DatagramSocket udpsocket = null;
	private InetAddress Inetaddress = null;
	private DatagramPacket sendpacket = null;
	/**
	 * Scratch state that the sendCommand threads overwrite before each send.
	 */
	private String cmdString = null;
	private byte[] cmdBuffer = new byte[14];
	private Context context = null;
	private Handler handler = null;

	private ICameraOperation iCameraOperation = null;
	/**
	 * Command codes shared by sendCMD and sendCommand; sendCommand handles only codes 1 to 4,
	 * while sendCMD also handles 8 and 9.
	 */
	public static final int CMD_SET_WIFI_NAME = 1;
	public static final int CMD_SET_WIFI_PASSWORD = 2;
	public static final int CMD_SET_WIFI_CLEAR_PASSWORD = 3;
	public static final int CMD_SET_REBOOT = 4;
	public static final int CMD_SET_CAMERA_RESOLUTION = 8;
	public static final int CMD_GET_CAMERA_RESOLUTION = 9;

	private static final String TAG = "CmdSocket";

	/**
	 * Setup order: the ICameraOperation binds its key socket, the native command socket is
	 * initialised, then socketinit runs. The resolution query at the end runs on its own thread,
	 * so construction does not wait for the camera.
	 */
	public CmdSocket(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		iCameraOperation = new ICameraOperation(context, handler);
		iCameraOperation.iCameraInitSocket();
		socketinit();
		sendCMD(CMD_GET_CAMERA_RESOLUTION, null, null, 0, 0, 0);
	}

	/**
	 * Returns true as soon as the worker thread starts; the real outcome arrives later as a
	 * Handler message. Codes not listed in the switch post nothing.
	 */
	public boolean sendCMD(final int cmdType, final String wifiName,
			final String password, final int frameRate, final int width,
			final int height) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				switch (cmdType) {
				case CMD_SET_REBOOT:
					 int ret = iCameraOperation.sendReboot();
					 Log.d(TAG, "ret:"+ret);
					if (ret > 0) {
						handler.sendEmptyMessage(33);
					} else {
						handler.sendEmptyMessage(34);
					}
					break;
				case CMD_SET_CAMERA_RESOLUTION:
					if (iCameraOperation.sendChangeResolution(width, height,
							25) > 0) {
						handler.sendEmptyMessage(33);
					} else {
						handler.sendEmptyMessage(34);
					}
					break;
				case CMD_GET_CAMERA_RESOLUTION:
					// Each message 35 gets a list of its own.
					ArrayList<String> params = new ArrayList<String>();
					byte[] buf_tmp = iCameraOperation.getResolution();
					if (buf_tmp != null && buf_tmp.length > 0) {
						// each entry: width (2 bytes, little endian), height (2 bytes), fps (1 byte)
						int count = Math.min(buf_tmp[0], (buf_tmp.length - 1) / 5);
						for (int i = 0; i < count; i++) {
							// The low byte is read unsigned and the high byte is shifted by 8.
							// Bytes 0x80 and 0x02 give 128 + 512 = 640, and 0xE0 and 0x01 give 224
							// + 256 = 480, so the list gets "640*480"; fps is only logged.
							int width = byteToInt(buf_tmp[i * 5 + 1])
									+ (buf_tmp[i * 5 + 2] << 8);
							int height = byteToInt(buf_tmp[i * 5 + 3])
									+ (buf_tmp[i * 5 + 4] << 8);
							int fps = buf_tmp[i * 5 + 5];
							params.add(width + "*" + height);
							Log.e(TAG, Integer.toString(width) + "*" + height
									+ " " + fps);
						}
						Message msg = new Message();
						msg.obj = params;
						msg.what = 35;
						handler.sendMessage(msg);
					}
					break;
				case CMD_SET_WIFI_NAME:
					if (iCameraOperation.sendChangeName(wifiName) > 0) {
						handler.sendEmptyMessage(33);
						// The name is stored as the default only after the camera accepted it.
						setDefaultWifiName(wifiName);
					} else {
						handler.sendEmptyMessage(34);
					}
					break;
				case CMD_SET_WIFI_PASSWORD:
					if (iCameraOperation.sendChangePassword(password) > 0) {
						handler.sendEmptyMessage(33);
					} else {
						handler.sendEmptyMessage(34);
					}
					break;
				case CMD_SET_WIFI_CLEAR_PASSWORD:
					if (iCameraOperation.sendClearPassword() > 0) {
						handler.sendEmptyMessage(33);
					} else {
						handler.sendEmptyMessage(34);
					}
					break;
				}
			}
		}).start();
		return true;
	}

	/**
	 * Reads a byte as unsigned: -1 becomes 255, while 0x7F stays 127.
	 */
	private static int byteToInt(byte b) {
		int value = b;
		if (value < 0)
			value += 256;

		return value;
	}

	/**
	 * Text-datagram path: each command is sent by senddata from a new thread, and message 0 or 1
	 * tells whether a reply arrived within the timeout. Codes outside 1 to 4 send and post
	 * nothing.
	 */
	public void sendCommand(final int cmdType, final String wifiName,
			final String password, final int frameRate, final int width,
			final int height) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				switch (cmdType) {
				case CMD_SET_WIFI_NAME:
					cmdString = "APNAME=" + wifiName;
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
						setDefaultWifiName(wifiName);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_PASSWORD:
					cmdString = "APPASS=" + password;
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_CLEAR_PASSWORD:
					// Fixed 14-byte command padded with underscores, written into the shared
					// cmdBuffer.
					cmdBuffer[0] = 'C';
					cmdBuffer[1] = 'l';
					cmdBuffer[2] = 'e';
					cmdBuffer[3] = 'a';
					cmdBuffer[4] = 'r';
					cmdBuffer[5] = 'P';
					cmdBuffer[6] = 'a';
					cmdBuffer[7] = 's';
					cmdBuffer[8] = 's';
					cmdBuffer[9] = '_';
					cmdBuffer[10] = '_';
					cmdBuffer[11] = '_';
					cmdBuffer[12] = '_';
					cmdBuffer[13] = '_';
					if (senddata(cmdBuffer) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_REBOOT:
					cmdString = "RestartServer_";
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				}
			}

		}).start();
	}

	/**
	 * Either step can fail alone; the failure is only logged, and that field stays null.
	 */
	private void socketinit() {
		try {
			udpsocket = new DatagramSocket();// 绑定一个空闲的端口号，因此使用空构造
			Log.e("", " Socket 创建成功！");
		} catch (SocketException e) {
			Log.e("", " Socket 创建失败！");
			e.printStackTrace();
		}
		try {
			// The camera host comes from the icamera.host system property, with a fixed default
			// address when the property is unset.
			Inetaddress = InetAddress.getByName(System.getProperty("icamera.host", "192.168.10.123"));
			Log.e("", "Inetaddress 创建成功！");
		} catch (UnknownHostException e) {
			Log.e("", "Inetaddress 创建失败！");
			e.printStackTrace();
		}
	}

	/**
	 * Sends buffer to port 50000 of the camera host, then blocks for a reply of up to 1024 bytes.
	 * Returns 1 only when a reply arrives; returns 0 when the send fails or 500 ms pass with no
	 * reply. The reply text is only logged.
	 */
	public int senddata(byte[] buffer) {
		int ret = 0;
		try {
			sendpacket = new DatagramPacket(buffer, buffer.length, Inetaddress,
					50000);
			udpsocket.send(sendpacket);

			byte[] recvBuf = new byte[1024];
			DatagramPacket getPacket = new DatagramPacket(recvBuf,
					recvBuf.length);
			udpsocket.setSoTimeout(500);
			udpsocket.receive(getPacket);
			String backMessage = new String(recvBuf, 0, getPacket.getLength());
			Log.e("", backMessage);
			ret = 1;
		} catch (IOException e) {
			Log.e("", "connect failed!");
		}
		return ret;
	}

	/**
	 * The native command socket is closed first, then stopCapture ends the capture and key-polling
	 * loops and closes the key socket, then the local UDP socket is closed.
	 */
	public void stopSocket() {
		if (iCameraOperation != null) {
			iCameraOperation.iCameraCloseSocket();
			// Also closes the key socket that its constructor bound on port 54098.
			iCameraOperation.stopCapture();
		}

		if (udpsocket != null) {
			udpsocket.close();
		}
	}

	// 设置保存默认WifiName
	public void setDefaultWifiName(String wifiName) {
		// The preferences file and the key share the same name; commit writes synchronously on the
		// calling worker thread.
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("DefaultWifiName", wifiName);
		edit.commit();
	}

	/**
	 * Returns the last name the camera accepted, or WiFi_View when none was stored.
	 */
	public String getDefaultWifiName() {
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		String wifiName = sp.getString("DefaultWifiName", "WiFi_View");
		return wifiName;
	}

}
