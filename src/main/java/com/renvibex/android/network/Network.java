/*
 * Keeps a single shared connection to the server for the whole process. Connect must run before
 * SendPacket: until a socket is open, queued writes are dropped. Each socket gets its own reader
 * thread, which feeds frames through onFrame to dispatch. Socket, writer stream and username are
 * swapped under the instance lock, since the reader, the writer and caller threads all touch them.
 * Integers go on the wire big-endian, as DataOutputStream writes them.
 */
package com.renvibex.android.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 与服务器的连接：一个TCP连接（帧 = int消息号, int字节数, UTF-8的JSON文本）和HTTP请求。
 * 每个消息号可注册多个处理者，按注册顺序调用。socket回复在读线程上分发；事件0（连接结果）、
 * 255（连接断开）和HTTP回复在主线程上分发。
 */
public class Network {
	private static final String TAG = "Network";
	private static final int LOGIN_CMD = 3;
	private static final int EVENT_CONNECT = 0;
	private static final int EVENT_LOST = 255;

	/**
	 * Created lazily inside the synchronized GetInstance, so only one instance is ever built.
	 */
	private static Network m_instance = null;

	/** CommonInterface or UIHandler, per message id, in registration order */
	private final ConcurrentHashMap<Integer, List<Object>> mHandlers = new ConcurrentHashMap<Integer, List<Object>>();

	/**
	 * One thread, so the bytes of two frames never interleave on the stream.
	 */
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor(daemon("blm-writer"));
	/**
	 * Each HTTP request may run on its own thread; idle threads are reused.
	 */
	private final ExecutorService mHttp = Executors.newCachedThreadPool(daemon("blm-http"));

	private Socket mSocket;
	private DataOutputStream mOut;

	/**
	 * Volatile so GetIsLogin can read it from any thread without taking the lock.
	 */
	private volatile boolean mIsLogin = false;
	/**
	 * The uid of the last login packet sent; it is copied to mUsername only when the reply's eid
	 * is 0.
	 */
	private volatile String mLoginName;
	private String mUsername;
	private String default_username;
	private boolean default_login;

	public static synchronized Network GetInstance() {
		if (m_instance == null) {
			m_instance = new Network();
		}
		return m_instance;
	}

	public void RegisterHandler(int id, CommonInterface handler) {
		addHandler(id, handler);
	}

	public void RegisterHandler(int id, UIHandler handler) {
		addHandler(id, handler);
	}

	/**
	 * putIfAbsent keeps the first list when two threads register the same id at once, and the
	 * re-read picks up whichever list won; the copy-on-write list lets dispatch iterate while
	 * another thread adds a handler.
	 */
	private void addHandler(int id, Object handler) {
		List<Object> list = mHandlers.get(id);
		if (list == null) {
			mHandlers.putIfAbsent(id, new CopyOnWriteArrayList<Object>());
			list = mHandlers.get(id);
		}
		list.add(handler);
	}

	/**
	 * 连接服务器并启动读线程（在后台线程上调用，见Connect）；结果在主线程上报给事件0：0成功，1失败。
	 * 已有的连接先被关闭，不报255。
	 */
	public int Connect() {
		Socket s = new Socket();
		try {
			// The connect times out after 10000 ms, and the timeout ends in the catch with code 1.
			s.connect(new InetSocketAddress(Constants.BLM_SVR_IP, Constants.BLM_SVR_PORT), 10000);
			s.setTcpNoDelay(true);
			Socket old;
			// Swapping socket and stream together lets write see either the old pair or the new
			// one, never a mix; login is reset because a new connection has to log in again.
			synchronized (this) {
				old = mSocket;
				mSocket = s;
				mOut = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				mIsLogin = false;
			}
			// Closed after the swap, so the old reader finds mSocket no longer equal to its socket
			// and ends without reporting 255.
			closeQuietly(old);
			startReader(s);
			// Event 0 goes to the main thread, so frames the reader has already dispatched may
			// arrive before it.
			postToMain(EVENT_CONNECT, 0);
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "connect failed: " + e);
			closeQuietly(s);
			postToMain(EVENT_CONNECT, 1);
			return 1;
		}
	}

	private void startReader(final Socket s) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					while (true) {
						// Blocks until data arrives; end of stream throws EOFException, which
						// leaves the loop.
						int id = in.readInt();
						int len = in.readInt();
						byte[] buf = new byte[len];
						// readFully blocks until all len bytes are in, so a frame is never
						// dispatched partly read.
						in.readFully(buf);
						onFrame(id, new String(buf, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					Log.i(TAG, "socket closed: " + e);
				}
				boolean lost;
				synchronized (Network.this) {
					// Only the reader of the current socket reports loss; the reader of a replaced
					// socket just exits.
					lost = (mSocket == s);
					if (lost) {
						mSocket = null;
						mOut = null;
						mIsLogin = false;
					}
				}
				closeQuietly(s);
				if (lost) {
					postToMain(EVENT_LOST, 0);
				}
			}
		}, "blm-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void onFrame(int id, String json) {
		Object payload = json;
		if (id == LOGIN_CMD) {
			// Defaults to 100, so an unparsable reply or a missing eid, which throws on
			// get(...).getAsInt(), counts as a failed login.
			int eid = 100;
			try {
				eid = JsonParser.parseString(json).getAsJsonObject().get("eid").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "bad login reply: " + json);
			}
			mIsLogin = (eid == 0);
			if (eid == 0) {
				synchronized (this) {
					mUsername = mLoginName;
				}
			}
			// UIHandlers receive the eid as an Integer, while CommonInterface handlers still
			// receive the raw JSON.
			payload = Integer.valueOf(eid);
		}
		dispatch(id, json, payload);
	}

	/**
	 * 每个处理者各自捕获异常，一个处理者出错不影响其他处理者和读线程。
	 */
	private void dispatch(int id, String json, Object payload) {
		// A frame for an id with no handlers is dropped.
		List<Object> list = mHandlers.get(id);
		if (list == null) {
			return;
		}
		for (Object h : list) {
			try {
				// Anything that is not a CommonInterface is taken as a UIHandler, the only other
				// kind RegisterHandler accepts.
				if (h instanceof CommonInterface) {
					((CommonInterface) h).process(id, json);
				} else {
					((UIHandler) h).process(id, payload);
				}
			} catch (Throwable t) {
				Log.e(TAG, "handler of " + id + " failed", t);
			}
		}
	}

	private void postToMain(final int id, final int code) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The text form of the code doubles as the JSON argument, for example "1" for a
				// failed connect.
				dispatch(id, String.valueOf(code), Integer.valueOf(code));
			}
		});
	}

	/**
	 * 写操作交给后台写线程，按调用顺序发出；未连接时丢弃。
	 */
	public void SendPacket(final int id, final String json) {
		// The uid is recorded before the packet is queued, so it is already set when the reply
		// comes in; a missing or unparsable uid leaves null.
		if (id == LOGIN_CMD) {
			try {
				JsonElement uid = JsonParser.parseString(json).getAsJsonObject().get("uid");
				mLoginName = uid == null ? null : uid.getAsString();
			} catch (Exception e) {
				mLoginName = null;
			}
		}
		mWriter.execute(new Runnable() {
			@Override
			public void run() {
				write(id, json);
			}
		});
	}

	private void write(int id, String json) {
		Socket s;
		synchronized (this) {
			s = mSocket;
			// mOut is null before the first connect and after the reader clears it on loss.
			if (mOut == null) {
				Log.e(TAG, "not connected, dropped " + id);
				return;
			}
			try {
				byte[] buf = json.getBytes(StandardCharsets.UTF_8);
				mOut.writeInt(id);
				mOut.writeInt(buf.length);
				mOut.write(buf);
				mOut.flush();
				// Returning here skips the close below, which runs only after a failed write.
				return;
			} catch (IOException e) {
				Log.e(TAG, "write failed: " + e);
			}
		}
		// 读线程随之结束并报告255
		closeQuietly(s);
	}

	/**
	 * POST http://BLM_SVR_IP/msg/id，回复文本在主线程上交给id的处理者。
	 */
	public void sendHttpRequest(final int id, final String json) throws IOException {
		// The URL is built on the caller's thread, so a malformed one throws
		// MalformedURLException, an IOException, from this call.
		final URL url = new URL("http://" + Constants.BLM_SVR_IP + "/msg/" + id);
		mHttp.execute(new Runnable() {
			@Override
			public void run() {
				http(id, url, json);
			}
		});
	}

	/**
	 * GET url，回复文本在主线程上交给id的处理者。
	 */
	public void sendHttpRequestUrl(final int id, final String url) {
		mHttp.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A null body makes http send a GET.
					http(id, new URL(url), null);
				} catch (IOException e) {
					Log.e(TAG, "bad url " + url + ": " + e);
				}
			}
		});
	}

	private void http(final int id, URL url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes(StandardCharsets.UTF_8));
				os.close();
			}
			// For a status outside 200-299 the error is logged and no handler is called.
			if (conn.getResponseCode() / 100 != 2) {
				Log.e(TAG, "http " + id + " status " + conn.getResponseCode());
				return;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which stops the loop.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			final String text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// HTTP handlers get the same text as both the JSON and the payload.
					dispatch(id, text, text);
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "http " + id + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean GetIsLogin() {
		return mIsLogin;
	}

	/**
	 * 立即置为未登录；连接保持。
	 */
	public void Logout(int type) {
		// Volatile, so it is set outside the lock; the socket stays open.
		mIsLogin = false;
		synchronized (this) {
			mUsername = null;
		}
	}

	public void setDefault_username(String name) {
		default_username = name;
	}

	public void setDefault_login(boolean login) {
		default_login = login;
	}

	/**
	 * Accepts null, so callers pass a socket that may never have been set.
	 */
	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// 已关闭
			}
		}
	}

	/**
	 * Daemon threads do not keep the process alive when other threads end.
	 */
	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}
}
