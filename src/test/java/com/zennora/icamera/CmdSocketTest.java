/*
 * Drives CmdSocket and ICameraOperation against real loopback UDP sockets that play the camera,
 * collects every message they post to a main-looper handler and reads them back in order. The
 * command tests check message codes and the saved Wi-Fi name; the last two check that stopping one
 * object releases its socket or thread for whatever runs next.
 */
package com.zennora.icamera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmdSocketTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept instead
			// of the original.
			messages.add(Message.obtain(msg));
		}
	};

	private Message next() {
		// Messages come back oldest first, so each assertion must match the order the code posts
		// them in; an empty list after 5 s fails the test.
		Poll.until(() -> !messages.isEmpty());
		return messages.remove(0);
	}

	@Test
	public void sendCmdChangesTheCameraThroughTheNativeLibrary() {
		CmdSocket cmd = new CmdSocket(context, handler);
		Message modes = next();
		// Constructing CmdSocket posts 35 first, with the resolution list as its obj.
		assertEquals(35, modes.what);
		assertEquals(Arrays.asList("640*480", "1280*720", "320*240"), modes.obj);
		assertEquals("WiFi_View", cmd.getDefaultWifiName());

		cmd.sendCMD(CmdSocket.CMD_SET_WIFI_NAME, "Cam_1", null, 0, 0, 0);
		assertEquals(33, next().what);
		Poll.until(() -> cmd.getDefaultWifiName().equals("Cam_1"));
		// An empty name gives 34 and the saved name stays Cam_1, where the valid name gave 33 and
		// was then stored.
		cmd.sendCMD(CmdSocket.CMD_SET_WIFI_NAME, "", null, 0, 0, 0);
		assertEquals(34, next().what);
		assertEquals("Cam_1", cmd.getDefaultWifiName());

		cmd.sendCMD(CmdSocket.CMD_SET_CAMERA_RESOLUTION, null, null, 25, 1280, 720);
		assertEquals(33, next().what);
		// 1280*720, one of the modes in the first message, gives 33; 800*600, not among them,
		// gives 34.
		cmd.sendCMD(CmdSocket.CMD_SET_CAMERA_RESOLUTION, null, null, 25, 800, 600);
		assertEquals(34, next().what);

		for (int type : new int[] { CmdSocket.CMD_SET_WIFI_PASSWORD,
				CmdSocket.CMD_SET_WIFI_CLEAR_PASSWORD, CmdSocket.CMD_SET_REBOOT }) {
			cmd.sendCMD(type, null, "password1", 0, 0, 0);
			assertEquals(33, next().what);
		}
		cmd.stopSocket();
	}

	@Test
	public void sendCommandTalksUdpToTheCamera() throws Exception {
		CmdSocket cmd = new CmdSocket(context, handler);
		assertEquals(35, next().what);
		// Port 50000 on loopback is where sendCommand sends; the 5 s timeout fails the test
		// instead of blocking when no datagram comes.
		try (DatagramSocket camera = new DatagramSocket(50000, InetAddress.getByName("127.0.0.1"))) {
			camera.setSoTimeout(5000);
			cmd.sendCommand(CmdSocket.CMD_SET_WIFI_NAME, "Cam_2", null, 0, 0, 0);
			DatagramPacket request = new DatagramPacket(new byte[64], 64);
			camera.receive(request);
			assertEquals("APNAME=Cam_2", new String(request.getData(), 0, request.getLength()));
			camera.send(new DatagramPacket(new byte[] { 'O', 'K' }, 2, request.getSocketAddress()));
			// An OK reply yields what 0, and the new name is saved afterwards.
			assertEquals(0, next().what);
			Poll.until(() -> cmd.getDefaultWifiName().equals("Cam_2"));
		}
		// Nobody answers now.
		cmd.sendCommand(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
		// The unanswered command ends in what 1 once the camera socket above is closed.
		assertEquals(1, next().what);
		cmd.stopSocket();
	}

	@Test
	public void stopSocketFreesTheKeyPortForTheNextScreen() throws Exception {
		// Stopping at once must leave the key port free, or the ICameraOperation below could not
		// poll keys.
		new CmdSocket(context, handler).stopSocket();
		ICameraOperation keys = new ICameraOperation(context, handler);
		try (DatagramSocket camera = new DatagramSocket(60034, InetAddress.getByName("127.0.0.1"))) {
			camera.setSoTimeout(5000);
			keys.getKeyStatus();
			camera.receive(new DatagramPacket(new byte[14], 14)); // a key poll
		} finally {
			keys.stopCapture();
		}
	}

	private static int echoes() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ICameraOperation")) {
			n += item.msg.equals("data len:7 data:abcdefg") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void uartPassThroughLogsTheEchoUntilStopped() throws Exception {
		ICameraOperation camera = new ICameraOperation(context, handler);
		camera.startCmdThread();
		Poll.until(() -> echoes() > 0);
		camera.stopCmdSocket();
		Thread.sleep(700); // the current cycle ends
		// Counting after the running cycle has ended, then again 1.2 s later, shows that no new
		// echo is logged once stopped.
		int count = echoes();
		Thread.sleep(1200);
		assertEquals(count, echoes());
		camera.stopCapture(); // closes the key socket its constructor bound
	}
}
