package com.garberia.infanette;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Starts the server stand-in (python3 stubs/server.py) once per JVM on a free loopback port and
 * points the app's setting "infanette.server" at it; helpers for the stand-in-only requests.
 */
public class TestServer
{
	/** Kept as a system property so that every Robolectric sandbox of the JVM shares one server. */
	private static final String STARTED = "infanette.testserver";

	/** Starts the stand-in if needed, sets infanette.server and returns the base URL. */
	public static synchronized String start()
	{
		String base = System.getProperty(STARTED);
		if (base == null)
		{
			try
			{
				int port;
				try (ServerSocket socket = new ServerSocket(0))
				{
					port = socket.getLocalPort();
				}
				File log = File.createTempFile("infanette-server", ".log");
				final Process process = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port))
						.redirectErrorStream(true).redirectOutput(log).start();
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
				base = "http://127.0.0.1:" + port + "/";
				long deadline = System.currentTimeMillis() + 15000;
				while (true)
				{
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
				System.setProperty(STARTED, base);
			}
			catch (IOException | InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("infanette.server", base);
		return base;
	}

	/** The last SMS code the stand-in sent to phone, or -1 if none. */
	public static int smsCode(String phone)
	{
		try
		{
			JSONObject reply = new JSONObject(get(start() + "_stub/sms_code?phone=" + URLEncoder.encode(phone, "UTF-8")));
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
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2)
			{
				if (body.length() > 0)
				{
					body.append('&');
				}
				body.append(URLEncoder.encode(String.valueOf(fields[i]), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(start() + method).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body.toString().getBytes("UTF-8"));
			}
			return new JSONObject(read(conn.getInputStream()));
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
		post("Register", "dataJson", "{\"phone\":\"" + phone + "\",\"verify_code\":" + smsCode(phone)
				+ ",\"password\":\"" + password + "\"}");
	}

	private static String get(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(1000);
		return read(conn.getInputStream());
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
