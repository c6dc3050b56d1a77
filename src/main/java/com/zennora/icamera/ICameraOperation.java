/*
 * Wraps native camera functions and runs the Java threads that drive them. The capture thread
 * starts the native server, pulls frames, decodes them into bitmaps for the surface view, saves a
 * photo on request and hands frames to a recording feeder thread. A key-polling thread sends
 * get_key datagrams to port 60034 from local port 54098 and turns new key presses into clicks on
 * two image views through handler1. The isStop flag is shared: stopCapture sets it, which ends
 * both capture and polling, and it closes the key socket. setParams must run before startCapture
 * or takePhoto, and setKeyValue before any key press arrives.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.mjpegdemo.config.PathConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ICameraOperation {
	public static final byte CMD_UART_RECVDATA = 8;
	public static final byte CMD_UART_SENDDATA = 5;
	private static final String TAG = "ICameraOperation";
	static {
		// Loaded once when the class initialises; if either library is missing, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("openal");
		System.loadLibrary("icamera");
	}

	private SurfaceView mSurfaceView = null;
	private Handler handler;
	private Thread captureThread;
	private Thread cmdThread;
	private boolean isStop = false;
	private boolean isStopCmd = false;
	private Context context;
	/**
	 * Flags set by callers and read by the capture and feeder threads between frames.
	 */
	private boolean need_take_photo = false;
	private boolean need_take_video = false;
	private PathConfig mPathConfig;
	private boolean isRecording = false;
	private boolean has_new_frame = false;
	private byte[] recordData = null;

	private String photoName;
	private String videoName;
	private final String parentName = "WIFIVIEW";
	private boolean is_first_enter = true;
	
	/**
	 * Sequence byte of the last key reply handled. A reply counts only when this byte changes, so
	 * repeated replies for the same press are dropped.
	 */
	private byte save_key_index = 0;
	private int Photo_Key = 1;// 拍照键
	private int Video_Key = 2;// 录像键
	/**
	 * The first new sequence byte after creation is only stored; no click fires for it.
	 */
	private boolean has_first_get = false;
	private DatagramSocket socket = null;
	private DatagramSocket voiceSocket = null;
	private InetAddress Inetaddress = null;
	private String BSSID = System.getProperty("icamera.host", "192.168.10.123");
	private ImageView wifi_Coantec_Photo;
	private ImageView wifi_Coantec_Video;
	private static final int Photo_Key_Down = 6;
	private static final int Video_Key_Down = 7;
	
	
	/**
	 * Binds the key socket to local port 54098 and resolves the camera host as soon as the object
	 * exists.
	 */
	public ICameraOperation(Context context, Handler handler) {
		this.context = context;
		this.handler = handler1;
		createSocket(54098);
	}

	/**
	 * Supplies the view, the status handler and the storage helper that the capture and recording
	 * code dereference.
	 */
	public void setParams(SurfaceView mSurfaceView, Handler handler,
			PathConfig pathConfig) {
		this.mSurfaceView = mSurfaceView;
		this.handler = handler;
		this.mPathConfig = pathConfig;
	}

	/**
	 * Request buffer reused by every polling cycle: 14 bytes, padded with underscores.
	 */
	byte[] keybuf = new byte[14];

	private void sendKeyCommand() {
		keybuf[0] = 'g';
		keybuf[1] = 'e';
		keybuf[2] = 't';
		keybuf[3] = '_';
		keybuf[4] = 'k';
		keybuf[5] = 'e';
		keybuf[6] = 'y';
		keybuf[7] = '_';
		keybuf[8] = '_';
		keybuf[9] = '_';
		keybuf[10] = '_';
		keybuf[11] = '_';
		keybuf[12] = '_';
		keybuf[13] = '_';
		sendDataBuffer(keybuf);
	}

	/**
	 * Sends nothing when the key socket was never created; send errors are only logged.
	 */
	public void sendDataBuffer(byte[] buffer) {
		if (socket != null) {
			try {
				DatagramPacket sendpacket = new DatagramPacket(buffer,
						buffer.length, Inetaddress, 60034);

				socket.send(sendpacket);
			} catch (IOException e) {
				Log.e("", "connect failed!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * At most one capture thread runs at a time. The start loop retries every 100 ms until the
	 * server starts or stopCapture is called.
	 */
	public void startCapture() {
		if (captureThread == null || !captureThread.isAlive()) {
			// Cleared here, not in the thread, so a getKeyStatus call right after this one, or a
			// stopCapture before the thread runs, sees the new value.
			isStop = false;
			captureThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// One attempt first, then a retry every 100 ms while the result is not
					// positive and no stop was requested. If stopCapture comes first, the thread
					// skips the frame loop and stops the server.
					int ret = iCameraServerStart();
					while (ret <= 0 && !isStop) {
						ret = iCameraServerStart();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					while (!isStop) {
						byte[] data = iCameraGetFrame();
						// A null or empty frame means nothing is ready yet, so the loop sleeps 5
						// ms instead of spinning.
						if (data != null && data.length > 0) {
							Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							if (bmp != null) {
								// Message 20 is posted on the first decoded frame only; nothing
								// here sets the flag back to true.
								if (is_first_enter) {
									handler.sendEmptyMessage(20);
									is_first_enter =false;
								}
								mSurfaceView.SetBitmap(bmp);
								// The raw frame bytes are written, so the photo is the first
								// decodable frame after takePhoto.
								if (need_take_photo) {
									mPathConfig.savePhoto(
											parentName + "/PHOTOS",
											photoName, data);
									need_take_photo = false;
								}

								// The first frame after a record request starts the recording with
								// that frame as its cover image; every frame, that one included,
								// then goes to setRecordData.
								if (need_take_video) {
									if (!isRecording) {
										isRecording = true;
										startRecordThread(data, data.length);
									}
									setRecordData(data, data.length);
								}
							}
						} else {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					isStop = true;
					iCameraServerStop();
				}
			});

			captureThread.start();
		}
	}

	
	public void getKeyStatus() {
		// stopCapture closes the key socket; polling again needs a new one.
		if (socket != null && socket.isClosed()) {
			createSocket(54098);
		}
		// At most one polling thread runs; it shares isStop with the capture thread.
		if (getDataThread == null || !getDataThread.isAlive()) {
			getDataThread = new Thread() {
				@Override
				public void run() {
					while (!isStop) {
						sendKeyCommand();
						try {
							if (socket != null) {
								DatagramPacket packet = new DatagramPacket(
										receiver_key, receiver_key.length);
								// With a 15 ms timeout, receive throws SocketTimeoutException once
								// no more replies come. That IOException is caught below, which
								// ends the drain and starts the next request cycle.
								socket.setSoTimeout(15);
								while (packet.getLength() != 0) {
									socket.receive(packet);
									byte[] receiver = packet.getData();
									// reply starts with "keyvalue:"
									if (receiver[0] == 'k' && receiver[1] == 'e'
											&& receiver[2] == 'y'
											&& receiver[3] == 'v'
											&& receiver[4] == 'a'
											&& receiver[5] == 'l'
											&& receiver[6] == 'u'
											&& receiver[7] == 'e'
											&& receiver[8] == ':') {
										Log.e(TAG, "00000000000000000000");
										// Reply layout: bytes 0 to 8 are the prefix, byte 9 is the
										// sequence, byte 10 the key value. Indexes 3, 3, 4 handle
										// only 3 and 4.
										if (save_key_index != receiver[9]) {
											save_key_index = receiver[9];
											int key_value = receiver[10];
											byte key = receiver[11];
											Log.e(TAG, "11111111111111111");
											if (!has_first_get) {
												has_first_get = true;
												Log.e(TAG, "222222222222222");
											} else {
												Log.e(TAG, "33333333333333333333");
												// Key value 1 posts Photo_Key_Down (6) and 2 posts
												// Video_Key_Down (7); other values are ignored.
												if (key_value == Photo_Key) {
													sendMessage(Photo_Key_Down);
													Log.e(TAG, "photo_key_Down");
												} else if (key_value == Video_Key) {
													sendMessage(Video_Key_Down);
													Log.e(TAG, "Video_Key_Down");
												}
											}
										}
									}
								}
								
							} else {
								// Without a key socket the thread returns at once and does not
								// stop the server.
								return;
							}
						} catch (SocketException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					isStop = true;
					iCameraServerStop();
				}
			};
			getDataThread.start();
		}
	}

	/**
	 * Carries the key code in arg1, which handler1 switches on.
	 */
	private void sendMessage(final int type) {
		Message message = Message.obtain();
		message.arg1 = type;
		handler1.sendMessage(message);	
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that builds this object; performClick therefore runs there, not on the polling thread.
	 */
	Handler handler1 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case Photo_Key_Down:
				wifi_Coantec_Photo.performClick();
				break;
			case Video_Key_Down:
				wifi_Coantec_Video.performClick();
				break;
			}
		}
		
	};
	
	/**
	 * On a bind failure the exception is only printed, and socket keeps its previous value; the
	 * host is resolved again on each call.
	 */
	public void createSocket(int port) {
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try {
			Inetaddress = InetAddress.getByName(BSSID);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds socket to the given port and resolves the host, the same two steps as createSocket.
	 */
	private void createVoiceSocket(int port) {
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try {
			Inetaddress = InetAddress.getByName(BSSID);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs more than 100 units of free storage, as reported by getSdcardAvilibleSize, or posts
	 * 18. The name is a 14-digit yyyyMMddHHmmss stamp plus .jpg, and the capture thread saves the
	 * photo on its next decoded frame.
	 */
	public void takePhoto() {
		if (mPathConfig.getSdcardAvilibleSize() > 100) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault());
			long time = System.currentTimeMillis();
			Date curDate = new Date(time);
			String timeString = df.format(curDate);
			photoName = timeString + ".jpg";
			need_take_photo = true;
		} else {
			handler.sendEmptyMessage(18);
		}
	}

	/**
	 * Needs more than 300 units of free storage, or posts 18; only the flag is set here, and the
	 * capture thread starts the recording.
	 */
	public void startVideoRecord() {
		if (mPathConfig.getSdcardAvilibleSize() > 300) {
			need_take_video = true;
		} else {
			handler.sendEmptyMessage(18);
		}
	}

	/**
	 * Clearing isRecording ends the feeder loop, which then posts 17.
	 */
	public void stopVideoRecord() {
		isRecording = false;
		need_take_video = false;
		iCameraRecStop();
	}

	private void setRecordData(byte[] data, int length) {
		if (data.length > 0) {
			// The frame is stored before the feeder thread is told of it.
			recordData = data;
			has_new_frame = true;
		}
	}

	/**
	 * Saves the first frame as a cover image in WIFIVIEW/VIDEOS/<stamp>/ and records to
	 * <stamp>.avi in the same folder, posting 16 at the start. Size and rate are always 640x480 at
	 * 15 fps. The feeder polls every 20 ms, so frames that arrive faster overwrite one another and
	 * only the newest is inserted.
	 */
	private void startRecordThread(byte[] imageData, int imageSize) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		long time = System.currentTimeMillis();
		Date curDate = new Date(time);
		String timeString = df.format(curDate);
		photoName = timeString + ".jpg";
		videoName = timeString + ".avi";

		mPathConfig.savePhoto(parentName + "/VIDEOS/"
				+ timeString, photoName, imageData);
		String videoPath = mPathConfig.getRootPath() + "/" + parentName
				+ "/VIDEOS/" + timeString + "/" + videoName;
		Log.e(TAG, videoPath);
		handler.sendEmptyMessage(16);

		iCameraRecSetParams(640, 480, 15);
		iCameraRecStart(videoPath);

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isRecording) {
					if (has_new_frame) {
						iCameraRecInsertData(recordData, recordData.length);
						has_new_frame = false;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(17);
			}
		}).start();
	}

	/**
	 * Clearing the request flags first keeps the capture thread from starting a new photo or
	 * recording while it winds down. Setting isStop ends both the capture and key-polling loops,
	 * and closing the socket lets a blocked receive end with an exception.
	 */
	public void stopCapture() {
		need_take_photo = false;
		need_take_video = false;
		// A recording that runs now is closed as stopVideoRecord closes it.
		if (isRecording) {
			iCameraRecStop();
		}
		isRecording = false;
		isStop = true;
		
		if(socket!=null && !socket.isClosed()) {
			socket.close();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// / 接口区域
	// ////////////////////////////////////////////////////////////////////////////

	public native int iCameraInitSocket();

	/**
	 * Implemented in the loaded native libraries; callers treat a null or empty array as no data
	 * available.
	 */
	public native byte[] iCameraGetFrame();

	public native byte[] iCameraGetCmdData();

	public native void iCameraRecStart(String file_name);

	public native void iCameraRecSetParams(int width, int height, int fps);

	public native void iCameraRecInsertData(byte[] data, int length);

	public native void iCameraRecStop();

	public native int iCameraCloseSocket();

	public native int iCameraServerStart();

	public native void iCameraServerStop();

	public native void iCameraInsertCmdData(byte[] data, int length,
			int data_length, byte cmd);

	public native int sendChangeName(String wifiName);

	public native int sendChangePassword(String mPass);

	public native int sendClearPassword();

	public native byte[] getResolution();

	public native int sendChangeResolution(int width, int height, int fps);

	public native int sendReboot();

	public native void iCameraOpenFile(String fileName);

	public native double iCameraGetTotalTime();

	public native int iCameraGetTotalFrame();

	public native void iCameraCloseFile();

	public native byte[] iCameraGetOneFrame(int index);

	public native byte[] iCameraGetOneSecond(double seconds);

	public native void iCameraWriteData(byte[] data);

	public native byte[] iCameraGetVoice(double seconds);

	public native void iCameraOpenVoice();

	public native void iCameraCloseVoice();

	private Thread getDataThread = null;
	/**
	 * Receive buffer for key replies: 12 bytes cover the prefix, the sequence, the key value and
	 * one more byte.
	 */
	byte[] receiver_key = new byte[12];

	/**
	 * Unlike isStop, isStopCmd is cleared inside the new thread. A stopCmdSocket call made before
	 * the thread runs is therefore undone.
	 */
	public void startCmdThread() {
		if (cmdThread == null || !cmdThread.isAlive()) {
			cmdThread = new Thread(new Runnable() {

				@Override
				public void run() {
					isStopCmd = false;
					while (!isStopCmd) {
						// Each cycle sends a 7-byte payload with command CMD_UART_SENDDATA, then
						// reads any reply about 500 ms later.
						byte[] senddata = new byte[] { 'a', 'b', 'c', 'd', 'e',
								'f', 'g' };
						iCameraInsertCmdData(senddata, senddata.length, 1,
								CMD_UART_SENDDATA);// 写入指令数据到服务器 //指令
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// The reply is logged as text; when there is none, the loop waits 30 ms
						// more before the next send.
						byte[] data = iCameraGetCmdData();
						if (data != null && data.length > 0) {
							Log.e(TAG, "data len:" + data.length + " data:"
									+ new String(data));
						} else {
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			cmdThread.start();
		}
	}

	/**
	 * The loop ends after its current cycle; the same native socket is also closed by
	 * CmdSocket.stopSocket.
	 */
	public void stopCmdSocket() {
		isStopCmd = true;
		iCameraCloseSocket();
	}
	/**
	 * The views whose clicks handler1 fires when the photo or video key is pressed.
	 */
	public void setKeyValue(ImageView wifi_Coantec_Photo,ImageView wifi_Coantec_Video){
		this.wifi_Coantec_Photo = wifi_Coantec_Photo;
		this.wifi_Coantec_Video = wifi_Coantec_Video;
	}
}
