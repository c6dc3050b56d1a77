// Stand-in for the Wi-Fi camera's UDP ports, on 127.0.0.1 (run: java stubs/CameraUdp.java).
// Port 50000: prints each settings command (APNAME=..., APPASS=..., ClearPass_____,
// RestartServer_) and acknowledges it. Port 60034: answers each get_key_______ with
// "keyvalue:" + press index + key (1 photo, 2 video) + 0; a line "photo" or "video" on standard
// input presses that key.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CameraUdp {
	private static byte index = 1;
	private static byte key = 0;

	public static void main(String[] args) throws Exception {
		InetAddress host = InetAddress.getByName("127.0.0.1");
		DatagramSocket settings = new DatagramSocket(50000, host);
		DatagramSocket keys = new DatagramSocket(60034, host);
		new Thread(() -> serve(settings, false)).start();
		new Thread(() -> serve(keys, true)).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.equals("photo") || line.equals("video")) {
				synchronized (CameraUdp.class) {
					key = (byte) (line.equals("photo") ? 1 : 2);
					index++;
				}
				System.out.println("pressed " + line);
			}
		}
	}

	private static void serve(DatagramSocket socket, boolean isKeys) {
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				socket.receive(packet);
				String command = new String(packet.getData(), 0, packet.getLength());
				byte[] reply = "OK".getBytes();
				if (isKeys) {
					if (!command.equals("get_key_______")) {
						continue;
					}
					reply = new byte[12];
					System.arraycopy("keyvalue:".getBytes(), 0, reply, 0, 9);
					synchronized (CameraUdp.class) {
						reply[9] = index;
						reply[10] = key;
					}
				} else {
					System.out.println(command);
				}
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
