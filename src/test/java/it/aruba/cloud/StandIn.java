package it.aruba.cloud;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test helper for the stand-in of the cloud provider's web service (stubs/standin): starts it once
 * per JVM and drives its test controls under https://endpoint.nimbushost.example/standin/.
 * The JVM must resolve the stand-in's host names to 127.0.0.1 (-Djdk.net.hosts.file) and trust its
 * certificate (-Djavax.net.ssl.trustStore); the build sets both, compiles the stand-in into
 * target/standin-classes and makes target/standin-keystore.p12.
 */
public final class StandIn {
	private static final String BASE = "https://endpoint.nimbushost.example/standin/";
	private static Process process;
	/** The loopback address it listens on (the build's hosts file points the names there). */
	private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

	private StandIn() {
	}

	/** Starts the stand-in unless ADDRESS:443 already answers (then that one is used). */
	public static synchronized void start() {
		if (process != null || answers()) return;
		File dir = new File(System.getProperty("basedir", System.getProperty("user.dir")));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", "target/standin-classes", "standin.StandInService",
				"stubs/standin-data.json", "target/standin-keystore.p12", "changeit", ADDRESS)
				.directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			process = pb.start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the stand-in service", e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = out.readLine()) != null && !line.contains("standin ready")) {
				System.out.println("[standin] " + line);
			}
			if (line == null) {
				process.waitFor(5, TimeUnit.SECONDS);
				String exit = process.isAlive() ? "still running" : "exit code " + process.exitValue();
				process = null;
				throw new IllegalStateException("the stand-in service stopped before it was ready (" + exit + ")");
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot start the stand-in service", e);
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
					// The stand-in prints nothing more; keep its pipe empty anyway.
				}
			} catch (IOException ignored) {
				// The process ended.
			}
		}, "standin-stdout");
		drain.setDaemon(true);
		drain.start();
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ADDRESS, 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Reloads the data file; forgets tokens, devices, recorded requests and pending failures. */
	public static void reset() {
		call("POST", "reset");
	}

	/** The whole state (data file tree after the changes, plus "Tokens" and "Devices") as JSON text. */
	public static String state() {
		return call("GET", "state");
	}

	/** Every web call since the last reset, in order: [{method, host, path, query, body}] as JSON text. */
	public static String requests() {
		return call("GET", "requests");
	}

	public static JSONObject stateJson() {
		try {
			return new JSONObject(state());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static JSONArray requestsJson() {
		try {
			return new JSONArray(requests());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every issued token becomes expired: the next call carrying one gets ResultCode 2. */
	public static void expireTokens() {
		call("POST", "expire-tokens");
	}

	/** The next call of that method (e.g. "GetServers") answers Success:false with that ResultCode, once. */
	public static void failNext(String call, int code) {
		failNext(call, code, 1);
	}

	/** The next {@code times} calls of that method answer Success:false with that ResultCode. */
	public static void failNext(String call, int code, int times) {
		call("POST", "fail?call=" + encode(call) + "&code=" + code + "&times=" + times);
	}

	/** Empties one list of a datacenter's data, e.g. empty(2, "IpAddresses"). */
	public static void empty(int datacenterId, String list) {
		call("POST", "empty?dc=" + datacenterId + "&list=" + encode(list));
	}

	/** Every active job ends (Completed, 100%), so no server has pending operations. */
	public static void completeJobs() {
		call("POST", "complete-jobs");
	}

	/** Changes the account's password (to make a re-login fail). */
	public static void setPassword(String password) {
		call("POST", "password?value=" + encode(password));
	}

	/** Sets the account's credit (GetCredit's Value). */
	public static void setCredit(double credit) {
		call("POST", "credit?value=" + credit);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String call(String method, String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
			c.setRequestMethod(method);
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (method.equals("POST")) {
				c.setDoOutput(true);
				c.getOutputStream().close();
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; in != null && (n = in.read(b)) > 0;) buf.write(b, 0, n);
			String text = buf.toString("UTF-8");
			if (status != 200) throw new IllegalStateException("stand-in " + method + " /standin/" + path + ": HTTP " + status + " " + text);
			return text;
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in " + method + " /standin/" + path, e);
		}
	}
}
