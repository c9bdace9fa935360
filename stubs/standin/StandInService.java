// Stand-in for the cloud provider's web service, used by the tests and by the README's run.
//
// Host names it serves (all on 127.0.0.1:443; the build's hosts file maps each to 127.0.0.1 and
// the certificate's SAN lists them):
//   endpoint.nimbushost.example    fixed datacenter-list host, also the catalog/price "endpoint"
//   dc1.nimbushost.example         datacenter 1 (WsBaseUrl)
//   dc2.nimbushost.example         datacenter 2 (WsBaseUrl)
//   dc3.nimbushost.example         datacenter 3, disabled (listed by the service, skipped by the app)
//   monitoring.nimbushost.example  datacenter 100, the monitoring datacenter
// Every name is served alike: the path decides, the host only picks the datacenter whose data a
// call reads and changes (other names: the datacenter of the call's token).
//
// Run: java -cp target/standin-classes standin.StandInService <data file> <PKCS12 keystore> <store password>
// Prints "standin ready" once listening. The web calls answer {"Success","ResultCode","Value"} as
// plain JSON (no JSONP wrapper); paths under /standin/ are the tests' controls (see handleControl).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInService {
	/** Path prefix of each method (AppConstants: common, enduser, monitoring); POST methods are under {prefix}/json. */
	private static final Map<String, String> PREFIX = new LinkedHashMap<>();
	static {
		for (String m : new String[] { "getdatacenterconfigurations", "GetUserAuthenticationToken", "SetDeviceDisconnected", "GetCredit" })
			PREFIX.put(m, "common");
		for (String m : new String[] { "GetJobs", "GetVirtualDatacenter", "GetVirtualDatacenterCost", "GetServers", "GetServerDetails",
				"GetPurchasedIpAddresses", "GetPurchasedVlans", "GetPreConfiguredPackages", "GetHypervisors", "GetPriceList", "GetLogs",
				"SetRenameServer", "SetEnqueueServerStart", "SetEnqueueServerStop", "SetEnqueueServerPowerOff", "SetEnqueueServerReset",
				"SetEnqueueServerSnapshot", "SetEnqueueVirtualDiskExport", "SetPurchaseVlan", "SetRenameVlan", "SetRemoveVlan",
				"SetPurchaseIpAddress", "SetRemoveIpAddress", "SetEnqueueHardwareUpdate", "SetEnqueueAssociateIpAddressSmart",
				"SetEnqueueServerCreation", "SetEnqueueServerUpdate", "SetEnqueueAssociateIpAddress", "SetEnqueueDeassociateIpAddress",
				"SetEnqueueAssociateVLan", "SetEnqueueDeassociateVLan" })
			PREFIX.put(m, "enduser");
		for (String m : new String[] { "GetMonitoringServicesChecks", "GetMonitoringCheckEvents", "GetRegions" })
			PREFIX.put(m, "monitoring");
	}
	private static final List<String> POSTS = Arrays.asList("SetEnqueueServerCreation", "SetEnqueueServerUpdate",
			"SetEnqueueAssociateIpAddress", "SetEnqueueDeassociateIpAddress", "SetEnqueueAssociateVLan", "SetEnqueueDeassociateVLan");
	/** Calls that carry the account password instead of a token (in the POST body). */
	private static final List<String> WITH_PASSWORD = Arrays.asList("SetEnqueueAssociateVLan", "SetEnqueueDeassociateVLan");

	private final String dataFile;
	private State state;
	private final List<Object> requests = new ArrayList<>();
	/** Method name -> {ResultCode, calls left to fail}. */
	private final Map<String, int[]> failNext = new LinkedHashMap<>();

	private StandInService(String dataFile) throws IOException {
		this.dataFile = dataFile;
		reset();
	}

	private void reset() throws IOException {
		state = new State(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		requests.clear();
		failNext.clear();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || args.length > 4) {
			System.err.println("usage: StandInService <data file> <PKCS12 keystore> <store password> [address]");
			System.exit(2);
		}
		StandInService service = new StandInService(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 3 ? args[3] : "127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", service::handle);
		server.start();
		System.out.println("standin ready");
		System.out.flush();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object answer;
		try {
			String body = text(ex.getRequestBody().readAllBytes());
			String path = ex.getRequestURI().getRawPath();
			synchronized (this) {
				if (path.startsWith("/standin/")) {
					answer = handleControl(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()));
					if (answer == null) {
						status = 404;
						answer = State.obj("ok", false, "error", "unknown control " + ex.getRequestMethod() + " " + path);
					}
				} else {
					String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
					requests.add(State.obj("method", ex.getRequestMethod(), "host", host, "path", path,
							"query", ex.getRequestURI().getRawQuery(), "body", body.isEmpty() ? null : body));
					answer = handleApi(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(), body);
					if (answer == null) {
						status = 404;
						answer = envelope(false, State.FAILED, "unknown path " + path);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = envelope(false, State.FAILED, String.valueOf(e));
		}
		byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * GET /standin/state, GET /standin/requests, POST /standin/reset, POST /standin/expire-tokens,
	 * POST /standin/fail?call=&lt;MethodName&gt;&amp;code=&lt;n&gt;[&amp;times=&lt;calls&gt;],
	 * POST /standin/password?value=&lt;p&gt;, POST /standin/credit?value=&lt;amount&gt;.
	 * POST /standin/empty?dc=&lt;DatacenterId&gt;&amp;list=&lt;IpAddresses|VLans|...&gt; (empties that list).
	 * POST /standin/complete-jobs (every active job ends, as the real service's jobs do in time).
	 */
	private Object handleControl(String method, String path, Map<String, String> q) throws IOException {
		boolean get = method.equals("GET"), post = method.equals("POST");
		switch (path) {
			case "/standin/state":
				return get ? state.dump() : null;
			case "/standin/requests":
				return get ? requests : null;
			case "/standin/reset":
				if (!post) return null;
				reset();
				break;
			case "/standin/expire-tokens":
				if (!post) return null;
				state.expireTokens();
				break;
			case "/standin/fail":
				if (!post || q.get("call") == null) return null;
				failNext.put(q.get("call"), new int[] { State.parseInt(q.getOrDefault("code", "1")),
						State.parseInt(q.getOrDefault("times", "1")) });
				break;
			case "/standin/empty":
				if (!post || q.get("dc") == null || q.get("list") == null) return null;
				for (Map<String, Object> d : state.datacenters())
					if (State.n(d.get("DatacenterId")) == State.parseInt(q.get("dc")) && d.get(q.get("list")) != null)
						State.l(d.get(q.get("list"))).clear();
				break;
			case "/standin/complete-jobs":
				if (!post) return null;
				state.completeJobs();
				break;
			case "/standin/password":
				if (!post || q.get("value") == null) return null;
				state.account().put("Password", q.get("value"));
				break;
			case "/standin/credit":
				if (!post || q.get("value") == null) return null;
				state.account().put("Credit", Double.parseDouble(q.get("value")));
				break;
			default:
				return null;
		}
		return State.obj("ok", true);
	}

	/** UTF-8, or ISO-8859-1 when the bytes are not UTF-8 (the app's StringEntity sends ISO-8859-1). */
	private static String text(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private static Map<String, Object> envelope(boolean success, int code, Object value) {
		return State.obj("Success", success, "ResultCode", code, "Value", value);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * GET /{prefix}/jsonp/{Method}/{callback}/{args...} (GetRegions: /monitoring/wsmonitoring.svc/jsonp/...) and
	 * POST /enduser/json/{Method}. Returns null for an unknown path.
	 */
	private Object handleApi(String httpMethod, String host, String path, String rawQuery, String body) {
		List<String> seg = new ArrayList<>(Arrays.asList(path.split("/")));
		seg.removeIf(String::isEmpty);
		int k = seg.indexOf("jsonp");
		boolean post = k < 0;
		if (post) k = seg.indexOf("json");
		if (k < 1 || seg.size() <= k + 1) return null;
		String method = seg.get(k + 1);
		String prefix = PREFIX.get(method);
		if (prefix == null || !prefix.equals(seg.get(0)) || post != POSTS.contains(method)
				|| !httpMethod.equals(post ? "POST" : "GET")
				|| (method.equals("GetRegions") ? k != 2 || !seg.get(1).equals("wsmonitoring.svc") : k != 1))
			return null;
		List<String> args = new ArrayList<>();
		// A path segment is not form data: a '+' in it stays a plus (only %XX escapes are decoded).
		for (int a = k + (post ? 2 : 3); a < seg.size(); a++) args.add(decode(seg.get(a).replace("+", "%2B")));
		Map<String, String> q = query(rawQuery);

		Integer injected = null;
		for (String name : new ArrayList<>(failNext.keySet()))
			if (name.equalsIgnoreCase(method)) {
				int[] fail = failNext.get(name);
				injected = fail[0];
				if (--fail[1] < 1) failNext.remove(name);
			}
		if (injected != null) return envelope(false, injected, null);

		try {
			Map<String, Object> dc = state.datacenterByHost(host);
			if (method.equals("getdatacenterconfigurations")) {
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> d : state.datacenters())
					out.add(State.obj("DatacenterId", d.get("DatacenterId"), "Name", d.get("Name"), "WsBaseUrl", d.get("WsBaseUrl"),
							"Priority", d.get("Priority"), "Status", d.get("Status")));
				return envelope(true, 0, out);
			}
			if (method.equals("GetUserAuthenticationToken"))
				return envelope(true, 0, state.login(State.arg(args, 0), q.getOrDefault("password", ""), q, dc));

			// Credentials: {U}/{T} in the path, or Username/Password (the token; the VLAN calls: the
			// password) in the POST body.
			Map<String, Object> json = null;
			String user, secret;
			if (post) {
				Object parsed;
				try {
					parsed = Json.parse(body);
				} catch (RuntimeException e) {
					parsed = null;
				}
				if (!(parsed instanceof Map)) throw new State.ApiError(State.BAD_PARAMS, "the body is not a JSON object");
				json = State.m(parsed);
				user = String.valueOf(json.get("Username"));
				secret = String.valueOf(json.get("Password"));
			} else {
				user = State.arg(args, 0);
				secret = args.size() > 1 ? args.get(1) : "";
				args = args.subList(Math.min(2, args.size()), args.size());
			}
			if (WITH_PASSWORD.contains(method)) {
				state.checkPassword(user, secret);
			} else {
				state.checkToken(user, secret);
				if (dc == null) dc = state.tokenDatacenter(secret);
			}
			if (dc == null) dc = state.datacenters().get(0);
			return envelope(true, 0, call(method, dc, user, secret, args, q, json));
		} catch (State.ApiError e) {
			return envelope(false, e.code, e.getMessage());
		}
	}

	private Object call(String method, Map<String, Object> dc, String user, String token, List<String> args,
			Map<String, String> q, Map<String, Object> body) {
		State s = state;
		switch (method) {
			case "SetDeviceDisconnected":
				s.disconnect(token, q.get("deviceId"));
				return null;
			case "GetCredit":
				Map<String, Object> acc = s.account();
				return State.obj("Value", acc.get("Credit"), "OverdraftLimit", acc.get("OverdraftLimit"));
			case "GetJobs":
				return s.jobs(dc);
			case "GetVirtualDatacenter":
				return s.dashboard(dc);
			case "GetVirtualDatacenterCost":
				return s.cost(dc);
			case "GetServers":
				return State.serverList(dc);
			case "GetServerDetails":
				return s.serverDetails(dc, State.parseInt(State.arg(args, 0)));
			case "GetPurchasedIpAddresses":
				return State.ipViews(dc);
			case "GetPurchasedVlans":
				return State.vlanViews(dc);
			case "GetPreConfiguredPackages":
				return s.packages(State.parseInt(State.arg(args, 0)));
			case "GetHypervisors":
				return s.data.get("Hypervisors");
			case "GetPriceList":
				return s.data.get("PriceList");
			case "GetRegions":
				return s.data.get("Regions");
			case "GetMonitoringServicesChecks":
				// Only the monitoring datacenter holds checks; another datacenter has none.
				return State.n(dc.get("DatacenterId")) == State.MONITORING_DC ? s.monitoringChecks() : new ArrayList<>();
			case "GetMonitoringCheckEvents":
				return s.checkEvents(State.parseInt(State.arg(args, 0)), args.size() > 1 ? State.parseInt(args.get(1)) : 0);
			case "GetLogs":
				return s.logs(dc, q.get("dateFrom"), q.get("dateTo"));
			case "SetRenameServer":
				s.rename(dc, user, State.parseInt(State.arg(args, 0)), State.arg(args, 1));
				return null;
			case "SetEnqueueServerStart":
				s.power(dc, user, State.parseInt(State.arg(args, 0)), "StartVirtualMachine");
				return null;
			case "SetEnqueueServerStop":
				s.power(dc, user, State.parseInt(State.arg(args, 0)), "StopVirtualMachine");
				return null;
			case "SetEnqueueServerPowerOff":
				s.power(dc, user, State.parseInt(State.arg(args, 0)), "PowerOffVirtualMachine");
				return null;
			case "SetEnqueueServerReset":
				s.power(dc, user, State.parseInt(State.arg(args, 0)), "ResetVirtualMachine");
				return null;
			case "SetEnqueueServerSnapshot":
				s.snapshot(dc, user, State.parseInt(State.arg(args, 0)), State.parseInt(State.arg(args, 1)));
				return null;
			case "SetEnqueueVirtualDiskExport":
				s.exportDisk(dc, user, State.parseInt(State.arg(args, 0)), State.parseInt(State.arg(args, 1)));
				return null;
			case "SetPurchaseVlan":
				return s.purchaseVlan(dc, user, State.arg(args, 0));
			case "SetRenameVlan":
				s.renameVlan(dc, user, State.parseInt(State.arg(args, 0)), State.arg(args, 1));
				return null;
			case "SetRemoveVlan":
				s.removeVlan(dc, user, State.parseInt(State.arg(args, 0)));
				return null;
			case "SetPurchaseIpAddress":
				return s.purchaseIp(dc, user);
			case "SetRemoveIpAddress":
				s.removeIp(dc, user, State.parseInt(State.arg(args, 0)));
				return null;
			case "SetEnqueueHardwareUpdate":
				s.hardware(dc, user, State.parseInt(State.arg(args, 0)), State.parseInt(State.arg(args, 1)),
						State.parseInt(State.arg(args, 2)), Boolean.parseBoolean(args.size() > 3 ? args.get(3) : "false"));
				return null;
			case "SetEnqueueAssociateIpAddressSmart":
				s.reconnect(dc, user, State.parseInt(State.arg(args, 0)));
				return null;
			case "SetEnqueueServerCreation":
				s.create(dc, user, State.field(body, "Server"));
				return null;
			case "SetEnqueueServerUpdate":
				s.update(dc, user, State.field(body, "Server"));
				return null;
			case "SetEnqueueAssociateIpAddress":
			case "SetEnqueueDeassociateIpAddress":
				s.associateIps(user, State.field(body, "IpRequest"), method.equals("SetEnqueueAssociateIpAddress"));
				return null;
			case "SetEnqueueAssociateVLan":
			case "SetEnqueueDeassociateVLan":
				s.associateVlan(user, State.field(body, "VLanRequest"), method.equals("SetEnqueueAssociateVLan"));
				return null;
			default:
				throw new State.ApiError(State.FAILED, "not handled: " + method);
		}
	}
}
