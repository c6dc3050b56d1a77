/*
 * Builds the live-view screen and gives its views and a main-thread handler to ICameraOperation,
 * which draws frames into the SurfaceView and reports progress back as numbered messages. Button
 * clicks call into ICameraOperation, but the UI changes they cause arrive later through the
 * handler, and onDestroy stops the capture that onCreate started.
 */
package com.zennora.icamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifiview.R;
import com.mjpegdemo.config.PathConfig;

/**
 * The program's start: the camera's live view, with a photo and a video button.
 */
public class MainActivity extends Activity {
	private ICameraOperation iCameraOperation;
	private TextView Main_Connecting = null;
	private ImageView Main_Video = null; // selected while a recording runs

	/**
	 * Created on the main thread, so messages posted by ICameraOperation's worker threads are
	 * handled here, where views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 20: // 第一帧
				Main_Connecting.setVisibility(View.GONE);
				break;
			case 16: // 开始录像
				Main_Video.setSelected(true);
				break;
			case 17: // 录像结束
				Main_Video.setSelected(false);
				break;
			case 18: // 存储空间不足
				Toast.makeText(MainActivity.this, "Not enough storage space.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SurfaceView surfaceView = findViewById(R.id.main_surfaceview);
		ImageView photo = findViewById(R.id.main_photo);
		Main_Video = findViewById(R.id.main_video);
		Main_Connecting = findViewById(R.id.main_connecting);

		iCameraOperation = new ICameraOperation(this, handler);
		iCameraOperation.setParams(surfaceView, handler, new PathConfig());
		iCameraOperation.setKeyValue(photo, Main_Video);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iCameraOperation.takePhoto();
			}
		});
		Main_Video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state changes only when message 16 or 17 arrives, not on the click,
				// so this choice follows what the recording last reported.
				if (Main_Video.isSelected()) {
					iCameraOperation.stopVideoRecord();
				} else {
					iCameraOperation.startVideoRecord();
				}
			}
		});
		// Starts the frame stream and the key polling only after setParams and setKeyValue have
		// handed over the views they use.
		iCameraOperation.startCapture();
		iCameraOperation.getKeyStatus();
	}

	@Override
	protected void onDestroy() {
		iCameraOperation.stopCapture();
		super.onDestroy();
	}
}
