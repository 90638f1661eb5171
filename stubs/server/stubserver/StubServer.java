// Stand-in for the app's server (a small working replacement used by the runs and tests): the socket side on
// 127.0.0.1:5221 (one frame = int messageId, int byteLength, UTF-8 JSON; one thread per connection) and the
// HTTP side on 127.0.0.1:18181 (HttpSide). Answers are computed from the requests and stubs/server/data.
// -Dstub.log=true prints every socket message and tile request; -Dstub.version sets the version the update check
// reports.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public final class StubServer {
	static final int SOCKET_PORT = 5221, HTTP_PORT = 18181;
	static final boolean LOG = Boolean.getBoolean("stub.log");
	/** Colour (RGB) of the map tiles of each map type: OpenStreetMap, Bing, the app's sea chart, Yahoo, Google. */
	public static final Map<String, Integer> TILE_COLOURS = Map.of("osm", 0xE8E0C8, "bing", 0xA8C8F0, "sytaro", 0x70B0B0,
			"yahoo", 0xC8B0E0, "google", 0xB0D8A0);
	private static final String OWNER = "stubserver.stop";
	private static StubServer running;

	final World world;
	private final Messages messages;
	private final ServerSocket server;
	private final HttpServer http;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	private StubServer() throws IOException {
		world = new World(World.dataDir());
		messages = new Messages(world);
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(loopback, SOCKET_PORT));
		try {
			http = HttpSide.start(world, new InetSocketAddress(loopback, HTTP_PORT));
		} catch (IOException e) {
			server.close();
			throw e;
		}
		Thread t = new Thread(this::accept, "stubserver-accept");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Starts the stand-in once per JVM; later calls return the running one. Each Robolectric
	 * sandbox loads this class anew, so the running server is registered in the system
	 * properties, which all of them share.
	 */
	public static StubServer start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(OWNER) == null) {
				try {
					running = new StubServer();
				} catch (IOException e) {
					throw new UncheckedIOException("stand-in server could not start", e);
				}
				System.getProperties().put(OWNER, (Runnable) StubServer::close);
			}
			return running;
		}
	}

	/** Closes both sides and all connections (the app then sees its socket lost). */
	public static void stop() {
		Runnable owner = (Runnable) System.getProperties().remove(OWNER);
		if (owner != null) owner.run();
	}

	private static synchronized void close() {
		if (running == null) return;
		try {
			running.server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket s : running.clients) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		running.http.stop(0);
		running = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server: socket 127.0.0.1:" + SOCKET_PORT + ", http 127.0.0.1:" + HTTP_PORT);
		new CountDownLatch(1).await();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "stubserver-conn-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop(), or one failed accept
			}
		}
	}

	/** Reads frames until the client goes; answers each in order on the same connection. */
	private void serve(Socket s) {
		Messages.Session session = new Messages.Session();
		try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
			while (true) {
				int id = in.readInt(), len = in.readInt();
				if (len < 0 || len > (1 << 24)) return;
				byte[] body = new byte[len];
				in.readFully(body);
				String json = new String(body, StandardCharsets.UTF_8);
				for (Messages.Frame f : messages.answer(session, id, json)) {
					if (LOG) System.err.println("stubserver " + id + " " + json + " -> " + f.id() + " " + f.json());
					byte[] b = f.json().getBytes(StandardCharsets.UTF_8);
					out.writeInt(f.id());
					out.writeInt(b.length);
					out.write(b);
				}
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
		}
	}
}
