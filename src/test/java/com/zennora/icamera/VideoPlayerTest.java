package com.zennora.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.wifiview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private static final String T = "20261215103000";

	/** Records frames at 15 fps where ICameraOperation keeps a recording, then opens the player on it. */
	private VideoPlayer open(int frames) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "WIFIVIEW/VIDEOS/" + T);
		dir.mkdirs();
		ICameraOperation recorder = new ICameraOperation(RuntimeEnvironment.getApplication(), new Handler());
		recorder.iCameraRecSetParams(640, 480, 15);
		recorder.iCameraRecStart(new File(dir, T + ".avi").getPath());
		File[] jpegs = new File(System.getenv("ICAMERA_FRAMES")).listFiles();
		Arrays.sort(jpegs);
		for (int i = 0; i < frames; i++) {
			byte[] jpeg = Files.readAllBytes(jpegs[i % jpegs.length].toPath());
			recorder.iCameraRecInsertData(jpeg, jpeg.length);
		}
		recorder.iCameraRecStop();
		Intent intent = new Intent().putExtra("videoPath", new File(dir, T + ".jpg").getPath());
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
	}

	private static String text(VideoPlayer player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playsPausesSeeksAndGoesBack() throws Exception {
		VideoPlayer player = open(75);
		SeekBar seekBar = player.findViewById(R.id.cm215_videoplayer_seekbar);
		assertEquals(T + ".avi", text(player, R.id.cm215_videoplayer_title));
		assertEquals("2026-12-15 10:30:00", text(player, R.id.tv_VideoPlayer_Time));
		assertEquals("/00:00:05", text(player, R.id.cm215_videoplayer_totaltime));

		player.findViewById(R.id.playback_surfaceview).performClick();
		assertEquals(View.GONE, player.findViewById(R.id.cm215_videoplayer_top_layout).getVisibility());
		player.findViewById(R.id.playback_surfaceview).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.cm215_videoplayer_bottom_timebar_layout).getVisibility());

		// The player stops itself on the first frame.
		Thread.sleep(1000);
		Poll.until(() -> true);
		assertEquals("00:00:00", text(player, R.id.cm215_videoplayer_curtime));

		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		Poll.until(() -> !text(player, R.id.cm215_videoplayer_curtime).equals("00:00:00"));
		assertEquals("00:00:01", text(player, R.id.cm215_videoplayer_curtime));
		assertEquals(1, seekBar.getProgress());
		assertEquals("2026-12-15 10:30:01", text(player, R.id.tv_VideoPlayer_Time));

		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		Thread.sleep(1200);
		Poll.until(() -> true);
		assertEquals("00:00:01", text(player, R.id.cm215_videoplayer_curtime));

		seekBar.setProgress(4);
		player.findViewById(R.id.cm215_videoplayer_state).performClick();
		Poll.until(() -> !text(player, R.id.cm215_videoplayer_curtime).equals("00:00:01"));
		assertEquals("00:00:04", text(player, R.id.cm215_videoplayer_curtime));
		assertEquals(4, seekBar.getProgress());

		player.findViewById(R.id.cm215_videoplayer_back).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void fileWithNoFramesIsDamaged() throws Exception {
		VideoPlayer player = open(0);
		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		assertEquals("该视频已损坏，不能播放。", ShadowToast.getTextOfLatestToast());
	}
}
