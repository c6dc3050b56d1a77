/*
 * Runs MainActivity under Robolectric against the live camera feed and checks what reaches the
 * screen and storage: frames shown, photos and videos saved, camera key presses acted on, and a
 * restart after a stop. Saved data is compared byte for byte with the JPEG files in the
 * ICAMERA_FRAMES folder. Each test gets a fresh activity from start and loses it in stop, so tests
 * that destroy it themselves build a new one at their end.
 */
package com.zennora.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.example.wifiview.R;
import com.mjpegdemo.config.PathConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final File FRAMES = new File(System.getenv("ICAMERA_FRAMES"));
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private final File root = Environment.getExternalStorageDirectory();

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void stop() throws InterruptedException {
		controller.pause().stop().destroy();
		// The camera threads end and stop the camera before the next test starts it.
		Thread.sleep(300);
	}

	/** Whether the bytes are one of the camera's frames. */
	private static boolean isAFrame(byte[] data) {
		// True only if the bytes equal one file of the folder exactly, so a frame that was
		// re-encoded or cut short does not match.
		for (File frame : FRAMES.listFiles()) {
			if (Arrays.equals(read(frame), data)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// An unreadable file counts as empty, which matches no frame, so a failed read fails
			// the check instead of throwing.
			return new byte[0];
		}
	}

	private boolean saved(String dir) {
		File[] photos = new File(root, dir).listFiles();
		// listFiles gives null while the folder does not exist yet; exactly one file is required,
		// so a second photo also fails.
		return photos != null && photos.length == 1 && isAFrame(read(photos[0]));
	}

	@Test
	public void showsTheCameraFrames() {
		Poll.until(() -> main.findViewById(R.id.main_connecting).getVisibility() == View.GONE);
		View screen = main.findViewById(R.id.main_surfaceview);
		Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shown));
		boolean match = false;
		for (File frame : FRAMES.listFiles()) {
			byte[] jpeg = read(frame);
			// Only the top-left pixel is compared, since the view stretches the frame and other
			// pixels change with scaling.
			match |= BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(0, 0) == shown.getPixel(0, 0);
		}
		assertTrue(match);
	}

	@Test
	public void photoButtonSavesAFrame() {
		main.findViewById(R.id.main_photo).performClick();
		Poll.until(() -> saved("WIFIVIEW/PHOTOS"));
		assertTrue(new File(root, "WIFIVIEW/PHOTOS").list()[0].matches("\\d{14}\\.jpg"));
	}

	@Test
	public void videoButtonRecordsAVideo() throws Exception {
		View video = main.findViewById(R.id.main_video);
		video.performClick();
		Poll.until(video::isSelected);
		Thread.sleep(1000);
		video.performClick();
		Poll.until(() -> !video.isSelected());

		File[] recordings = new File(root, "WIFIVIEW/VIDEOS").listFiles();
		// Each recording is a folder named t holding t.jpg, one camera frame, and t.avi.
		assertEquals(1, recordings.length);
		String t = recordings[0].getName();
		assertTrue(isAFrame(read(new File(recordings[0], t + ".jpg"))));
		ICameraOperation player = new ICameraOperation(main, new Handler());
		player.iCameraOpenFile(new File(recordings[0], t + ".avi").getPath());
		// About a second of recording must give more than 10 frames, and the first must be a
		// camera frame byte for byte.
		assertTrue(player.iCameraGetTotalFrame() > 10);
		assertTrue(isAFrame(player.iCameraGetOneFrame(0)));
		player.iCameraCloseFile();
	}

	@Test
	public void leavingDuringARecordingClosesIt() throws Exception {
		View video = main.findViewById(R.id.main_video);
		video.performClick();
		Poll.until(video::isSelected);
		Thread.sleep(500);
		controller.pause().stop().destroy();
		String t = new File(root, "WIFIVIEW/VIDEOS").list()[0];
		byte[] avi = read(new File(root, "WIFIVIEW/VIDEOS/" + t + "/" + t + ".avi"));
		// ISO-8859-1 maps every byte to one char, so the binary file can be searched as a string
		// with no bytes lost.
		assertTrue(new String(avi, "ISO-8859-1").contains("idx1")); // the index, written on closing
		// A new activity is built so stop has a live one to destroy.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void tooLittleSpaceGivesAToast() {
		// File.delete removes only an empty folder; a path that no longer exists has 0 usable
		// bytes, so PathConfig reports 0 MB and the photo click must lead to message 18.
		assertTrue(root.delete()); // storage that is gone has no free space
		main.findViewById(R.id.main_photo).performClick();
		Poll.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Not enough storage space.", ShadowToast.getTextOfLatestToast());
	}

	/** Answers the next key poll: the press index, and key 1, the photo key. */
	private static void answer(DatagramSocket camera, byte index) throws IOException {
		DatagramPacket request = new DatagramPacket(new byte[14], 14);
		camera.receive(request);
		assertEquals("get_key_______", new String(request.getData(), 0, request.getLength()));
		// copyOf pads the 9 bytes of keyvalue: with zeros to 12, so byte 11 stays 0 after index
		// and key are set.
		byte[] reply = Arrays.copyOf("keyvalue:".getBytes(), 12);
		reply[9] = index;
		reply[10] = 1;
		camera.send(new DatagramPacket(reply, 12, request.getSocketAddress()));
		// A condition that is always true just idles the main looper once.
		Poll.until(() -> true);
	}

	@Test
	public void cameraPhotoKeyTakesAPhoto() throws Exception {
		try (DatagramSocket camera = new DatagramSocket(60034, InetAddress.getByName("127.0.0.1"))) {
			camera.setSoTimeout(5000);
			// The first reply only records the index, and the same index again is no press.
			long end = System.currentTimeMillis() + 500;
			// Answering for 500 ms covers several poll cycles, so the unchanged index is seen many
			// times before the folder is checked.
			while (System.currentTimeMillis() < end) {
				answer(camera, (byte) 5);
			}
			assertFalse(new File(root, "WIFIVIEW/PHOTOS").exists());
			// The index moving from 5 to 6 with key 1 must save exactly one photo.
			answer(camera, (byte) 6);
			Poll.until(() -> saved("WIFIVIEW/PHOTOS"));
		}
	}

	@Test
	public void captureAndKeyPollingStartAgainAfterAStop() throws Exception {
		controller.pause().stop().destroy(); // frees the key port
		Thread.sleep(300);
		List<Integer> messages = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		ICameraOperation camera = new ICameraOperation(main, handler);
		camera.setParams(main.findViewById(R.id.main_surfaceview), handler, new PathConfig());
		File[] frames = FRAMES.listFiles();
		for (File frame : frames) {
			frame.renameTo(new File(frame.getPath() + ".off")); // the camera is out of reach
		}
		camera.startCapture();
		camera.getKeyStatus();
		// Stopping within 300 ms while no frame can be read checks that a capture that never got a
		// frame can still be stopped and started again.
		Thread.sleep(300);
		camera.stopCapture();
		Thread.sleep(300);
		camera.startCapture();
		camera.getKeyStatus();
		for (File frame : frames) {
			new File(frame.getPath() + ".off").renameTo(frame);
		}
		// The restarted key polling must reach port 60034, and the restarted capture must post 20
		// once the frames are back.
		try (DatagramSocket keys = new DatagramSocket(60034, InetAddress.getByName("127.0.0.1"))) {
			keys.setSoTimeout(5000);
			keys.receive(new DatagramPacket(new byte[14], 14)); // a key poll
		}
		Poll.until(() -> messages.contains(20)); // a frame
		camera.stopCapture();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}
}
