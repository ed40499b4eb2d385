/*
 * Runs ProxySocket against a local ServerSocket playing the server: it checks the request line and
 * headers the socket sends, that collectData returns one Content-Length body per call, and that a
 * read with nothing to come returns an empty array after stop() or at end of stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxySocketTest {

	@Test
	public void readsBlocksAfterRequestAndReleasesOnStop() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			ProxySocket s = new ProxySocket("http://127.0.0.1:" + server.getLocalPort() + "/", "22");
			s.out.write("ID: 5\r\n\r\n");
			s.out.flush();
			try (Socket peer = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
				assertEquals("GET /22 HTTP/1.0", in.readLine());
				assertEquals("ID: 5", in.readLine());
				assertEquals("", in.readLine());
				OutputStream out = peer.getOutputStream();
				// After the status line come two blocks; the ID header ahead of Content-Length is
				// passed over, so the two calls return "abc" and then "xy".
				out.write("HTTP/1.0 200 OK\r\n\r\nID: 7\r\nContent-Length: 3\r\n\r\nabcContent-Length: 2\r\n\r\nxy".getBytes());
				out.flush();
				assertArrayEquals("abc".getBytes(), s.collectData());
				assertArrayEquals("xy".getBytes(), s.collectData());
				new Thread(() -> {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {}
					s.stop();
				}).start();
				// No more data arrives, so this call waits until the thread above calls stop()
				// after 300 ms; the next call must return at once, or the test hangs.
				assertEquals(0, s.collectData().length);
				assertEquals(0, s.collectData().length);
				s.close();
			}
		}
	}

	@Test
	public void endOfStreamGivesEmptyBody() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			ProxySocket s = new ProxySocket("http://127.0.0.1:" + server.getLocalPort() + "/", "3");
			s.out.flush();
			try (Socket peer = server.accept()) {
				// The peer promises 4 bytes but closes after 2, so collectData must give an empty
				// array, not the partial body.
				peer.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nab".getBytes());
			}
			assertEquals(0, s.collectData().length);
			s.close();
		}
	}
}
