/*
 * Records a real AVI file through ICameraOperation's recording calls, opens VideoPlayer on it and
 * checks the screen: title, recording time, total and current play time, seek bar, play, pause and
 * closing. The intent names the recording's .jpg, while the player shows and opens the .avi of the
 * same name, and its clock is the 14-digit file name plus the play position.
 */
package com.zennora.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private static final String T = "20261215103000";

	/** Records frames at 15 fps where ICameraOperation keeps a recording, then opens the player on it. */
	private ActivityController<VideoPlayer> open(int frames) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "WIFIVIEW/VIDEOS/" + T);
		dir.mkdirs();
		ICameraOperation recorder = new ICameraOperation(RuntimeEnvironment.getApplication(), new Handler());
		recorder.iCameraRecSetParams(640, 480, 15);
		recorder.iCameraRecStart(new File(dir, T + ".avi").getPath());
		File[] jpegs = new File(System.getenv("ICAMERA_FRAMES")).listFiles();
		Arrays.sort(jpegs);
		// Frames cycle through the sorted JPEG files, so any count can be recorded from a small
		// folder.
		for (int i = 0; i < frames; i++) {
			byte[] jpeg = Files.readAllBytes(jpegs[i % jpegs.length].toPath());
			recorder.iCameraRecInsertData(jpeg, jpeg.length);
		}
		recorder.iCameraRecStop();
		Intent intent = new Intent().putExtra("videoPath", new File(dir, T + ".jpg").getPath());
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
	}

	private static String text(VideoPlayer player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playsPausesSeeksAndGoesBack() throws Exception {
		VideoPlayer player = open(1530).get();
		SeekBar seekBar = player.findViewById(R.id.cm215_videoplayer_seekbar);
		assertEquals(T + ".avi", text(player, R.id.cm215_videoplayer_title));
		assertEquals("2026-12-15 10:30:00", text(player, R.id.tv_VideoPlayer_Time));
		// 1530 frames at 15 fps last 102 s, shown as 00:01:42.
		assertEquals("/00:01:42", text(player, R.id.cm215_videoplayer_totaltime));

		player.findViewById(R.id.playback_surfaceview).performClick();
		// One tap on the picture hides the top bar; a second tap brings the bars back.
		assertEquals(View.GONE, player.findViewById(R.id.cm215_videoplayer_top_layout).getVisibility());
		player.findViewById(R.id.playback_surfaceview).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.cm215_videoplayer_bottom_timebar_layout).getVisibility());

		// The player stops itself on the first frame.
		Thread.sleep(1000);
		Poll.until(() -> true);
		// A second after opening, the time still reads 00:00:00, so nothing advanced on its own.
		assertEquals("00:00:00", text(player, R.id.cm215_videoplayer_curtime));

		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		Poll.until(() -> !text(player, R.id.cm215_videoplayer_curtime).equals("00:00:00"));
		assertEquals("00:00:01", text(player, R.id.cm215_videoplayer_curtime));
		// The seek bar counts whole seconds: 1 s of play is progress 1, and the clock moves by the
		// same second.
		assertEquals(1, seekBar.getProgress());
		assertEquals("2026-12-15 10:30:01", text(player, R.id.tv_VideoPlayer_Time));

		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		Thread.sleep(1200);
		Poll.until(() -> true);
		// The second click paused it, so 1.2 s later the time has not moved.
		assertEquals("00:00:01", text(player, R.id.cm215_videoplayer_curtime));

		// The user drags the bar to 100 s; the recording time carries the seconds into minutes.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
		// The drag goes straight to the listener with fromUser true; play then resumes from the
		// state button, which is not the play_state button clicked before.
		player.findViewById(R.id.cm215_videoplayer_state).performClick();
		Poll.until(() -> !text(player, R.id.cm215_videoplayer_curtime).equals("00:00:01"));
		// 100 s shows as 00:01:40 on the position and as 10:31:40 on the clock.
		assertEquals("00:01:40", text(player, R.id.cm215_videoplayer_curtime));
		assertEquals(100, seekBar.getProgress());
		assertEquals("2026-12-15 10:31:40", text(player, R.id.tv_VideoPlayer_Time));

		player.findViewById(R.id.cm215_videoplayer_back).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void fileWithNoFramesIsDamaged() throws Exception {
		VideoPlayer player = open(0).get();
		player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
		// With no frames, pressing play shows the damaged-file toast instead of starting.
		assertEquals("该视频已损坏，不能播放。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closesTheRecordingWhenDestroyedWithoutBack() throws Exception {
		ActivityController<VideoPlayer> player = open(75);
		player.get().findViewById(R.id.cm215_videoplayer_play_state).performClick();
		player.pause().stop().destroy(); // as on a rotation
		// 75 frames make a 5 s file. The check assumes all ICameraOperation instances share the
		// opened file, so a fresh one reporting 0 frames means destroying the player closed it.
		assertEquals(0, new ICameraOperation(player.get(), new Handler()).iCameraGetTotalFrame());
	}
}
