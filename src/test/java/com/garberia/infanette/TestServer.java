/*
 * Test support for running the app against a local Python server. start launches the server once
 * per JVM and points the app at it, post and smsCode talk to the server directly, and register
 * chains them into a ready account. session builds the login dataJson from stored preferences, and
 * waitFor pumps the Robolectric main looper until a condition holds. start must run, directly or
 * through a helper, before the app makes requests.
 */
package com.garberia.infanette;

import android.content.Context;
import android.os.Looper;

import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.web.HttpClient;
import com.garberia.infanette.web.StreamUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in (python3 stubs/server.py) once per JVM on a free loopback port and
 * points the app's setting "infanette.server" at it; helpers for the stand-in-only requests and
 * for waiting on the app's replies.
 */
public class TestServer
{
	/** Kept as a system property so that every Robolectric sandbox of the JVM shares one server. */
	private static final String STARTED = "infanette.testserver";

	/** Starts the stand-in if needed, sets infanette.server and returns the base URL. */
	public static synchronized String start()
	{
		// The stored base address doubles as the started flag, and synchronized keeps two callers
		// from both launching a process.
		String base = System.getProperty(STARTED);
		if (base == null)
		{
			try
			{
				int port;
				// Port 0 lets the system pick a free port; the socket is closed right away so the
				// Python process can bind that port.
				try (ServerSocket socket = new ServerSocket(0))
				{
					port = socket.getLocalPort();
				}
				File log = File.createTempFile("infanette-server", ".log");
				final Process process = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port))
						.redirectErrorStream(true).redirectOutput(log).start();
				// Kills the server process when the JVM exits.
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
				base = "http://127.0.0.1:" + port + "/";
				// Polls every 100 ms for up to 15 s, and fails early if the process has exited.
				long deadline = System.currentTimeMillis() + 15000;
				while (true)
				{
					// Any answered sms_code query proves the server is accepting requests.
					try
					{
						get(base + "_stub/sms_code?phone=0");
						break;
					}
					catch (IOException e)
					{
						if (!process.isAlive() || System.currentTimeMillis() > deadline)
						{
							throw new IllegalStateException("server stand-in did not start, see " + log, e);
						}
						Thread.sleep(100);
					}
				}
				System.out.println("Server stand-in at " + base + " (log: " + log + ")");
				// Recorded only after the server has answered, so a failed start is tried again on
				// the next call.
				System.setProperty(STARTED, base);
			}
			catch (IOException | InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// Set on every call so the app's setting points here even if a test changed it.
		System.setProperty("infanette.server", base);
		return base;
	}

	/** The last SMS code the stand-in sent to phone, or -1 if none. */
	public static int smsCode(String phone)
	{
		try
		{
			JSONObject reply = new JSONObject(get(start() + "_stub/sms_code?phone=" + URLEncoder.encode(phone, "UTF-8")));
			// A JSON null and a missing code key both give -1.
			return reply.isNull("code") ? -1 : reply.getInt("code");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** POSTs form fields (name, value, name, value...) to a method, e.g. "_stub/mark_paid"; returns the reply. */
	public static JSONObject post(String method, Object... fields)
	{
		try
		{
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			// Arguments are read as name/value pairs and a trailing name without a value is
			// ignored. The LinkedHashMap keeps the fields in the given order in the body.
			for (int i = 0; i + 1 < fields.length; i += 2)
			{
				params.put(String.valueOf(fields[i]), fields[i + 1]);
			}
			start();
			// Goes through the app's own HttpClient, so a status other than 200 or a non-JSON body
			// ends as an IllegalStateException.
			return new JSONObject(HttpClient.request(method, params));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Registers phone with password through the stand-in's SMS code (for tests that need an account). */
	public static void register(String phone, String password)
	{
		post("GetSMSVerifyCodeForRegister", "phoneNumber", phone);
		// smsCode runs after the first request has returned, so it reads the code just sent. Phone
		// and password are pasted into the JSON unescaped, so they must not contain quotes or
		// backslashes.
		post("Register", "dataJson", "{\"phone\":\"" + phone + "\",\"verify_code\":" + smsCode(phone)
				+ ",\"password\":\"" + password + "\"}");
	}

	/** The dataJson of a call for the member the app has stored as logged in. */
	public static String session(Context context)
	{
		// Uses whatever PrefsUtil holds, so the app must have logged in first.
		return "{\"member_id\":" + PrefsUtil.getMemberId(context) + ",\"client_key\":\"" + PrefsUtil.getClientKey(context) + "\"}";
	}

	/**
	 * Runs the main looper until done holds (server replies arrive from worker threads); the
	 * looper's clock moves on 100 ms a turn, so the screens' delayed steps run too.
	 */
	public static void waitFor(BooleanSupplier done)
	{
		// The 15 s limit is wall time, not looper time.
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("timed out");
			}
			try
			{
				// A short real sleep gives worker threads time to post their results. The looper
				// then runs what is due and advances its clock 100 ms, so a step delayed by 2 s
				// needs about 20 turns.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static String get(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only a 1 s connect timeout is set, so a port nobody listens on fails fast during the
		// startup poll.
		conn.setConnectTimeout(1000);
		// An error status makes getInputStream throw IOException, which the startup poll treats as
		// not ready yet.
		return new String(StreamUtil.readStream(conn.getInputStream()), "UTF-8");
	}
}
