// Stand-in for the cloud provider's web service, used by the tests and by the README's run.
// The whole state in memory: the data file's JSON tree (account, datacenters with their servers,
// IP addresses, VLANs, jobs and logs, catalog, packages, price list, monitoring, regions), the
// issued tokens and the registered push devices, and every web call's work on them.
package standin;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {
	/** A refused call: the service answers Success:false with this ResultCode. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Id of the monitoring datacenter (the app's AppConstants.getMonitoringDatacenterId()). */
	static final long MONITORING_DC = 100;
	static final int FAILED = 1, EXPIRED = 2, BAD_LOGIN = 3, NO_CREDIT = 4, IN_USE = 5, NOT_FOUND = 6, BAD_PARAMS = 7;
	// Enum values of the app's AppConstants.
	static final int ON = 3, OFF = 2, ARCHIVED = 4, SMART = 4, RT_CPU = 1, RT_RAM = 2, RT_HD = 3, RT_IP = 7, RT_VLAN = 8,
			RT_LICENSE = 9, JOB_WAITING = 1, JOB_RUNNING = 2, JOB_COMPLETED = 3, HOURLY = 1;

	final Map<String, Object> data;
	final Map<String, Object> tokens = new LinkedHashMap<>();
	final Map<String, Object> devices = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();

	State(String dataFileText) {
		data = m(resolveDates(Json.parse(dataFileText), System.currentTimeMillis()));
	}

	/** The state as served by GET /standin/state. */
	Map<String, Object> dump() {
		Map<String, Object> all = new LinkedHashMap<>(data);
		all.put("Tokens", tokens);
		all.put("Devices", devices);
		return all;
	}

	// ---------------------------------------------------------------- helpers

	@SuppressWarnings("unchecked")
	static Map<String, Object> m(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> maps(Object o) {
		return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> l(Object o) {
		return (List<Object>) o;
	}

	static long n(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	static double d(Object o) {
		return o == null ? 0 : ((Number) o).doubleValue();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) o.put((String) kv[k], kv[k + 1]);
		return o;
	}

	static List<Object> list(Object... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
	private static final Pattern RELATIVE = Pattern.compile("(now|today)(?:([+-]\\d+)([smhd]))?");

	static long ms(Object jsonDate) {
		Matcher mt = DATE.matcher(String.valueOf(jsonDate));
		return mt.matches() ? Long.parseLong(mt.group(1)) : 0;
	}

	/**
	 * The data file writes dates as "now", "now-3h", "now+7d" (s, m, h, d), or from the start of the
	 * day as "today+2m": they become "/Date(ms)/".
	 */
	private static Object resolveDates(Object v, long now) {
		if (v instanceof Map) {
			for (Map.Entry<String, Object> e : m(v).entrySet()) e.setValue(resolveDates(e.getValue(), now));
		} else if (v instanceof List) {
			List<Object> a = l(v);
			for (int k = 0; k < a.size(); k++) a.set(k, resolveDates(a.get(k), now));
		} else if (v instanceof String) {
			Matcher mt = RELATIVE.matcher((String) v);
			if (mt.matches()) {
				long offset = mt.group(2) == null ? 0 : Long.parseLong(mt.group(2));
				long unit = mt.group(2) == null ? 0 : "smhd".indexOf(mt.group(3));
				long[] ms = { 1000L, 60000L, 3600000L, 86400000L };
				long from = mt.group(1).equals("now") ? now
						: java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
				return date(from + offset * ms[(int) unit]);
			}
		}
		return v;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			throw new ApiError(BAD_PARAMS, "not a number: " + s);
		}
	}

	static String arg(List<String> args, int k) {
		if (k >= args.size()) throw new ApiError(BAD_PARAMS, "missing URL segment " + (k + 1));
		return args.get(k);
	}

	static Map<String, Object> field(Map<String, Object> body, String name) {
		Object o = body == null ? null : body.get(name);
		if (!(o instanceof Map)) throw new ApiError(BAD_PARAMS, "missing object " + name);
		return m(o);
	}

	static long num(Map<String, Object> o, String name) {
		if (!(o.get(name) instanceof Number)) throw new ApiError(BAD_PARAMS, "missing number " + name);
		return n(o.get(name));
	}

	static double round(double x) {
		return Math.round(x * 1e6) / 1e6;
	}

	// ---------------------------------------------------------------- lookups

	Map<String, Object> account() {
		return m(data.get("Account"));
	}

	List<Map<String, Object>> datacenters() {
		return maps(data.get("Datacenters"));
	}

	Map<String, Object> datacenterByHost(String host) {
		for (Map<String, Object> dc : datacenters())
			if (String.valueOf(dc.get("WsBaseUrl")).equalsIgnoreCase(host)) return dc;
		return null;
	}

	Map<String, Object> datacenterById(long id) {
		for (Map<String, Object> dc : datacenters())
			if (n(dc.get("DatacenterId")) == id) return dc;
		return null;
	}

	static List<Map<String, Object>> servers(Map<String, Object> dc) {
		return maps(dc.get("Servers"));
	}

	static Map<String, Object> server(Map<String, Object> dc, long id) {
		for (Map<String, Object> s : servers(dc))
			if (n(s.get("ServerId")) == id) return s;
		throw new ApiError(NOT_FOUND, "no server " + id);
	}

	static Map<String, Object> byResourceId(Map<String, Object> dc, String list, long id) {
		for (Map<String, Object> r : maps(dc.get(list)))
			if (n(r.get("ResourceId")) == id) return r;
		throw new ApiError(NOT_FOUND, "no " + list + " resource " + id);
	}

	/** {datacenter, server, adapter} holding a network adapter id (ids are unique across datacenters). */
	List<Map<String, Object>> adapter(long adapterId) {
		for (Map<String, Object> dc : datacenters())
			for (Map<String, Object> s : servers(dc))
				for (Map<String, Object> a : maps(s.get("NetworkAdapters")))
					if (n(a.get("Id")) == adapterId) return Arrays.asList(dc, s, a);
		throw new ApiError(NOT_FOUND, "no network adapter " + adapterId);
	}

	/** {hypervisor entry, template} of a template id, or null. */
	List<Map<String, Object>> template(long templateId) {
		for (Map<String, Object> h : maps(data.get("Hypervisors")))
			for (Map<String, Object> t : maps(h.get("Templates")))
				if (n(t.get("Id")) == templateId) return Arrays.asList(h, t);
		return null;
	}

	Map<String, Object> smartPackage(long packageId) {
		for (Map<String, Object> p : maps(data.get("SmartPackages")))
			if (n(p.get("PackageID")) == packageId) return p;
		return null;
	}

	/** A new id, above every id of the same kind in all datacenters. */
	long nextId(String list, String key) {
		long max = 0;
		for (Map<String, Object> dc : datacenters()) {
			for (Map<String, Object> r : maps(dc.get(list))) max = Math.max(max, n(r.get(key)));
			if (list.equals("NetworkAdapters") || list.equals("Licenses"))
				for (Map<String, Object> s : servers(dc))
					for (Map<String, Object> r : maps(s.get(list))) max = Math.max(max, n(r.get(key)));
		}
		return max + 1;
	}

	// ---------------------------------------------------------------- credentials

	void checkPassword(String username, String password) {
		Map<String, Object> a = account();
		if (!a.get("Username").equals(username) || !a.get("Password").equals(password))
			throw new ApiError(BAD_LOGIN, "wrong username or password");
	}

	void checkToken(String username, String token) {
		Object t = tokens.get(token);
		if (t == null || Boolean.TRUE.equals(m(t).get("Expired")) || !m(t).get("Username").equals(username))
			throw new ApiError(EXPIRED, "unknown or expired token");
	}

	Map<String, Object> tokenDatacenter(String token) {
		Object t = token == null ? null : tokens.get(token);
		return t == null ? null : datacenterById(n(m(t).get("DatacenterId")));
	}

	void expireTokens() {
		for (Object t : tokens.values()) m(t).put("Expired", true);
	}

	Map<String, Object> login(String username, String password, Map<String, String> q, Map<String, Object> dc) {
		checkPassword(username, password);
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) token.append(String.format("%02x", x));
		long now = System.currentTimeMillis();
		tokens.put(token.toString(), obj("Username", username, "DatacenterId", dc == null ? null : dc.get("DatacenterId"),
				"Issued", date(now), "Expired", false));
		String device = q.get("deviceId");
		if (device != null && !device.isEmpty())
			devices.put(device, obj("Username", username, "Token", token.toString(), "Os", q.get("os"), "OsVersion", q.get("osver"),
					"Lang", q.get("lang"), "AppVersion", q.get("appver")));
		return obj("Token", token.toString());
	}

	void disconnect(String token, String deviceId) {
		tokens.remove(token);
		if (deviceId != null) devices.remove(deviceId);
	}

	// ---------------------------------------------------------------- views

	static Map<String, Object> ipView(Map<String, Object> ip) {
		return obj("ResourceId", ip.get("ResourceId"), "Value", ip.get("Value"), "Gateway", ip.get("Gateway"),
				"SubNetMask", ip.get("SubNetMask"), "ServerId", ip.get("ServerId"));
	}

	static Map<String, Object> vlanView(Map<String, Object> dc, Map<String, Object> vlan) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> s : servers(dc))
			for (Map<String, Object> a : maps(s.get("NetworkAdapters")))
				if (a.get("VLanResourceId") != null && n(a.get("VLanResourceId")) == n(vlan.get("ResourceId"))
						&& !ids.contains(s.get("ServerId")))
					ids.add(s.get("ServerId"));
		return obj("Name", vlan.get("Name"), "ResourceId", vlan.get("ResourceId"), "ServerIds", ids);
	}

	static List<Object> ipViews(Map<String, Object> dc) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> ip : maps(dc.get("IpAddresses"))) out.add(ipView(ip));
		return out;
	}

	static List<Object> vlanViews(Map<String, Object> dc) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> v : maps(dc.get("VLans"))) out.add(vlanView(dc, v));
		return out;
	}

	static long diskTotal(Map<String, Object> s) {
		long total = 0;
		for (Map<String, Object> disk : maps(s.get("VirtualDisks"))) total += n(disk.get("Size"));
		return total;
	}

	static List<Object> serverList(Map<String, Object> dc) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> s : servers(dc))
			out.add(obj("ServerId", s.get("ServerId"), "Name", s.get("Name"), "ServerStatus", s.get("ServerStatus"),
					"CPUQuantity", s.get("CPUQuantity"), "RAMQuantity", s.get("RAMQuantity"), "HDTotalSize", diskTotal(s),
					"Busy", Boolean.TRUE.equals(s.get("Busy")), "HypervisorType", s.get("HypervisorType")));
		return out;
	}

	static List<Object> disks(Map<String, Object> s) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> disk : maps(s.get("VirtualDisks")))
			out.add(obj("ResourceType", disk.get("ResourceType"), "Size", disk.get("Size")));
		return out;
	}

	Map<String, Object> dashboard(Map<String, Object> dc) {
		List<Object> srv = new ArrayList<>();
		for (Map<String, Object> s : servers(dc))
			srv.add(obj("ServerId", s.get("ServerId"), "Name", s.get("Name"), "ServerStatus", s.get("ServerStatus"),
					"HypervisorType", s.get("HypervisorType"), "CPUQuantity", obj("Quantity", s.get("CPUQuantity")),
					"RAMQuantity", obj("Quantity", s.get("RAMQuantity")), "VirtualDisks", disks(s)));
		return obj("FTP", dc.get("FTP"), "IpAddresses", ipViews(dc), "VLans", vlanViews(dc), "Servers", srv);
	}

	Map<String, Object> serverDetails(Map<String, Object> dc, long id) {
		Map<String, Object> s = server(dc, id);
		List<Map<String, Object>> tpl = template(n(s.get("OSTemplateId")));
		Map<String, Object> t = tpl == null ? obj("Id", s.get("OSTemplateId"), "Description", "", "ProductId", 0) : tpl.get(1);
		List<Object> jobs = new ArrayList<>();
		for (Map<String, Object> j : activeJobs(dc))
			if (j.get("ServerId") != null && n(j.get("ServerId")) == id)
				jobs.add(obj("OperationName", j.get("OperationName"),
						"ResourceValue", j.get("ResourceValue") == null ? "" : j.get("ResourceValue")));
		List<Object> adapters = new ArrayList<>();
		for (Map<String, Object> a : maps(s.get("NetworkAdapters"))) {
			List<Object> ips = new ArrayList<>();
			for (Map<String, Object> ip : maps(dc.get("IpAddresses")))
				if (ip.get("NetworkAdapterId") != null && n(ip.get("NetworkAdapterId")) == n(a.get("Id"))) ips.add(ipView(ip));
			Object vlan = a.get("VLanResourceId") == null ? null
					: vlanView(dc, byResourceId(dc, "VLans", n(a.get("VLanResourceId"))));
			adapters.add(obj("Id", a.get("Id"), "IPAddresses", ips, "VLan", vlan, "PrivateIp", a.get("PrivateIp"),
					"PrivateSubNetMask", a.get("PrivateSubNetMask")));
		}
		Object pkgId = s.get("EasyCloudPackageID");
		return obj("ServerId", s.get("ServerId"), "Name", s.get("Name"), "ServerStatus", s.get("ServerStatus"),
				"HypervisorType", s.get("HypervisorType"), "ControlToolInstalled", Boolean.TRUE.equals(s.get("ControlToolInstalled")),
				"Busy", Boolean.TRUE.equals(s.get("Busy")), "EasyCloudPackageID", pkgId,
				"EasyCloudPackage", pkgId == null ? null : smartPackage(n(pkgId)),
				"OSTemplate", obj("Id", t.get("Id"), "Description", t.get("Description"), "ProductId", t.get("ProductId")),
				"ActiveJobs", jobs,
				"Snapshots", s.get("Snapshot") == null ? list() : list(s.get("Snapshot")),
				"CPUQuantity", obj("Quantity", s.get("CPUQuantity")), "RAMQuantity", obj("Quantity", s.get("RAMQuantity")),
				"VirtualDisks", disks(s), "NetworkAdapters", adapters,
				"Licenses", s.get("Licenses") == null ? list() : s.get("Licenses"));
	}

	List<Object> packages(int systemId) {
		// Every pre-configured package is a smart (VMWareSmart) one.
		return systemId == SMART ? l(data.get("SmartPackages")) : list();
	}

	// ---------------------------------------------------------------- prices and costs

	private List<Map<String, Object>> eurPrices() {
		for (Map<String, Object> c : maps(data.get("PriceList")))
			if ("EUR".equalsIgnoreCase(String.valueOf(c.get("CurrencyCode")))) return maps(c.get("Values"));
		return new ArrayList<>();
	}

	private static double hourly(Map<String, Object> p) {
		if (n(p.get("BillingType")) == HOURLY) return d(p.get("Value")) / Math.max(1, n(p.get("TimeUnitInHours")));
		return d(p.get("Value")) / 720.0;
	}

	/** Hourly EUR price of one unit: by product id when productId > 0, else by hypervisor (or any, when < 0) and resource type. */
	double price(long productId, long hypervisor, long resourceType) {
		for (Map<String, Object> p : eurPrices()) {
			if (productId > 0 ? n(p.get("ProductID")) == productId
					: (hypervisor < 0 || n(p.get("HypervisorType")) == hypervisor) && n(p.get("ResourceType")) == resourceType)
				return hourly(p);
		}
		return 0;
	}

	Map<String, Object> serverCost(Map<String, Object> s) {
		long hv = n(s.get("HypervisorType"));
		boolean live = n(s.get("ServerStatus")) != ARCHIVED;
		boolean smart = s.get("EasyCloudPackageID") != null;
		double k = live ? 1 : 0;
		double cpu = smart ? 0 : k * price(0, hv, RT_CPU) * n(s.get("CPUQuantity"));
		double ram = smart ? 0 : k * price(0, hv, RT_RAM) * n(s.get("RAMQuantity"));
		double total = cpu + ram;
		List<Object> diskCosts = new ArrayList<>();
		for (Map<String, Object> disk : maps(s.get("VirtualDisks"))) {
			double c = smart ? 0 : k * price(0, hv, n(disk.get("ResourceType"))) * n(disk.get("Size"));
			total += c;
			diskCosts.add(obj("ResourceType", disk.get("ResourceType"), "Quantity", disk.get("Size"), "TotalHourlyCost", round(c)));
		}
		List<Map<String, Object>> tpl = template(n(s.get("OSTemplateId")));
		double os = tpl == null ? 0 : k * price(n(tpl.get(1).get("ProductId")), 0, 0);
		total += os;
		List<Object> licenceCosts = new ArrayList<>();
		for (Map<String, Object> lic : maps(s.get("Licenses"))) {
			double unit = price(n(lic.get("ProductID")), 0, 0);
			double c = k * unit * n(lic.get("Quantity"));
			total += c;
			licenceCosts.add(obj("ProductId", lic.get("ProductID"), "Quantity", lic.get("Quantity"), "HourlyCost", round(unit),
					"TotalHourlyCost", round(c), "ResourceType", RT_LICENSE));
		}
		if (smart) {
			Map<String, Object> p = smartPackage(n(s.get("EasyCloudPackageID")));
			total += p == null ? 0 : k * d(p.get("Price")) / 720.0;
		}
		return obj("ServerId", s.get("ServerId"), "Name", s.get("Name"), "TotalHourlyCost", round(total),
				"MonthlyCost", round(total * 720), "CpuCost", obj("Quantity", s.get("CPUQuantity"), "TotalHourlyCost", round(cpu)),
				"RamCost", obj("Quantity", s.get("RAMQuantity"), "TotalHourlyCost", round(ram)),
				"OSTemplateCost", obj("TotalHourlyCost", round(os)), "VirtualDiskCost", obj("Values", diskCosts),
				"OSTemplateLicensesCost", licenceCosts);
	}

	/** GetVirtualDatacenterCost: the union of the fields that the credit tab and the price screen read. */
	Map<String, Object> cost(Map<String, Object> dc) {
		double ipPrice = price(0, -1, RT_IP), vlanPrice = price(0, -1, RT_VLAN);
		List<Object> serverCosts = new ArrayList<>();
		double total = ipPrice * maps(dc.get("IpAddresses")).size() + vlanPrice * maps(dc.get("VLans")).size();
		for (Map<String, Object> s : servers(dc)) {
			Map<String, Object> c = serverCost(s);
			total += d(c.get("TotalHourlyCost"));
			serverCosts.add(c);
		}
		return obj("TotalHourlyCost", round(total), "MonthlyCost", round(total * 720), "ServerCost", serverCosts,
				"VLanCost", obj("HourlyCost", round(vlanPrice), "Quantity", maps(dc.get("VLans")).size()),
				"IpAddressCost", obj("HourlyCost", round(ipPrice), "Quantity", maps(dc.get("IpAddresses")).size()));
	}

	// ---------------------------------------------------------------- jobs and logs

	static List<Map<String, Object>> activeJobs(Map<String, Object> dc) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> j : maps(dc.get("Jobs"))) {
			long st = n(j.get("Status"));
			if (st == JOB_WAITING || st == JOB_RUNNING) out.add(j);
		}
		return out;
	}

	/** Every waiting or running job of every datacenter becomes completed (100%). */
	void completeJobs() {
		for (Map<String, Object> dc : datacenters())
			for (Map<String, Object> j : activeJobs(dc)) {
				j.put("Status", JOB_COMPLETED);
				j.put("Progress", 100);
			}
	}

	List<Object> jobs(Map<String, Object> dc) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> j : activeJobs(dc))
			out.add(obj("JobId", j.get("JobId"), "Progress", j.get("Progress"), "OperationName", j.get("OperationName"),
					"LastUpdateDate", j.get("LastUpdateDate"), "Status", j.get("Status"), "ServerId", j.get("ServerId"),
					"ServerName", j.get("ServerName"), "ResourceValue", j.get("ResourceValue")));
		return out;
	}

	List<Object> logs(Map<String, Object> dc, String from, String to) {
		long a, b;
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			f.setLenient(false);
			a = f.parse(from).getTime();
			b = f.parse(to).getTime();
		} catch (ParseException | NullPointerException e) {
			throw new ApiError(BAD_PARAMS, "dateFrom and dateTo must be dd/MM/yyyy HH:mm:ss");
		}
		List<Map<String, Object>> hits = new ArrayList<>();
		for (Map<String, Object> g : maps(dc.get("Logs"))) {
			long t = ms(g.get("LogDate"));
			if (t >= a && t <= b + 999) hits.add(g);
		}
		hits.sort((x, y) -> Long.compare(ms(y.get("LogDate")), ms(x.get("LogDate"))));
		return new ArrayList<>(hits);
	}

	/** Each command adds an active job (GetJobs) and a log entry (GetLogs) with the same JobId. */
	void record(Map<String, Object> dc, String user, String operation, Map<String, Object> server, Object resourceValue) {
		long id = nextId("Jobs", "JobId");
		String now = date(System.currentTimeMillis());
		Object serverId = server == null ? null : server.get("ServerId");
		Object serverName = server == null ? null : server.get("Name");
		String value = resourceValue == null ? null : String.valueOf(resourceValue);
		l(dc.get("Jobs")).add(obj("JobId", id, "OperationName", operation, "Progress", 10, "Status", JOB_RUNNING,
				"CreationDate", now, "LastUpdateDate", now, "ServerId", serverId, "ServerName", serverName,
				"ResourceValue", value, "Username", user));
		l(dc.get("Logs")).add(obj("JobId", id, "OperationName", operation, "Username", user, "LogDate", now,
				"LogLastUpdateDate", now, "Status", JOB_RUNNING, "ServerName", serverName, "ResourceValue", value));
	}

	// ---------------------------------------------------------------- server commands

	void power(Map<String, Object> dc, String user, long id, String operation) {
		Map<String, Object> s = server(dc, id);
		if (n(s.get("ServerStatus")) == ARCHIVED) throw new ApiError(BAD_PARAMS, "the server is archived");
		s.put("ServerStatus", operation.equals("StopVirtualMachine") || operation.equals("PowerOffVirtualMachine") ? OFF : ON);
		record(dc, user, operation, s, null);
	}

	void snapshot(Map<String, Object> dc, String user, long id, int operation) {
		Map<String, Object> s = server(dc, id);
		long now = System.currentTimeMillis();
		switch (operation) {
			case 1:
				s.put("Snapshot", obj("CreationDate", date(now), "ExpirationDate", date(now + 3 * 86400000L)));
				record(dc, user, "CreateSnapshot", s, null);
				break;
			case 2:
				if (s.get("Snapshot") == null) throw new ApiError(NOT_FOUND, "the server has no snapshot");
				record(dc, user, "RestoreSnapshot", s, null);
				break;
			case 3:
				if (s.get("Snapshot") == null) throw new ApiError(NOT_FOUND, "the server has no snapshot");
				s.put("Snapshot", null);
				record(dc, user, "DeleteSnapshot", s, null);
				break;
			default:
				throw new ApiError(BAD_PARAMS, "unknown snapshot operation " + operation);
		}
	}

	void exportDisk(Map<String, Object> dc, String user, long id, int disk) {
		Map<String, Object> s = server(dc, id);
		boolean found = false;
		for (Map<String, Object> v : maps(s.get("VirtualDisks"))) found |= n(v.get("ResourceType")) == RT_HD + disk;
		if (!found) throw new ApiError(NOT_FOUND, "the server has no disk " + disk);
		record(dc, user, "ExportVirtualDisk", s, disk == 0 ? "HD" : "HD" + disk);
	}

	void rename(Map<String, Object> dc, String user, long id, String name) {
		Map<String, Object> s = server(dc, id);
		if (name.trim().isEmpty()) throw new ApiError(BAD_PARAMS, "empty name");
		s.put("Name", name);
		record(dc, user, "RenameVirtualMachine", s, name);
	}

	private static void updateLicences(Map<String, Object> s) {
		for (Map<String, Object> lic : maps(s.get("Licenses"))) {
			long mode = n(lic.get("LicenseMode")), unit = Math.max(1, n(lic.get("Unit")));
			long base = mode == 1 ? n(s.get("CPUQuantity")) : mode == 2 ? n(s.get("RAMQuantity")) : 0;
			if (mode == 1 || mode == 2) lic.put("Quantity", Math.max(1, (base + unit - 1) / unit));
		}
	}

	void hardware(Map<String, Object> dc, String user, long id, int cpu, int ram, boolean restart) {
		Map<String, Object> s = server(dc, id);
		if (cpu < 1 || ram < 1) throw new ApiError(BAD_PARAMS, "CPU and RAM must be at least 1");
		s.put("CPUQuantity", cpu);
		s.put("RAMQuantity", ram);
		updateLicences(s);
		if (restart && n(s.get("ServerStatus")) == OFF) s.put("ServerStatus", ON);
		record(dc, user, "UpdateVirtualMachine", s, cpu + " CPU, " + ram + " GB RAM");
	}

	void reconnect(Map<String, Object> dc, String user, long id) {
		record(dc, user, "AssociateIpAddress", server(dc, id), null);
	}

	// ---------------------------------------------------------------- IP addresses and VLANs

	Map<String, Object> purchaseIp(Map<String, Object> dc, String user) {
		long id = nextId("IpAddresses", "ResourceId");
		List<String> used = new ArrayList<>();
		for (Map<String, Object> dcx : datacenters())
			for (Map<String, Object> ip : maps(dcx.get("IpAddresses"))) used.add(String.valueOf(ip.get("Value")));
		int host = 100;
		while (used.contains("95.110.160." + host)) host++;
		Map<String, Object> ip = obj("ResourceId", id, "Value", "95.110.160." + host, "Gateway", "95.110.160.1",
				"SubNetMask", "255.255.255.0", "ServerId", null, "NetworkAdapterId", null);
		l(dc.get("IpAddresses")).add(ip);
		record(dc, user, "PurchaseIpAddress", null, ip.get("Value"));
		return ipView(ip);
	}

	void removeIp(Map<String, Object> dc, String user, long id) {
		Map<String, Object> ip = byResourceId(dc, "IpAddresses", id);
		if (ip.get("ServerId") != null) throw new ApiError(IN_USE, "the address is attached to server " + ip.get("ServerId"));
		l(dc.get("IpAddresses")).remove(ip);
		record(dc, user, "RemoveIpAddress", null, ip.get("Value"));
	}

	Map<String, Object> purchaseVlan(Map<String, Object> dc, String user, String name) {
		if (name.trim().isEmpty()) throw new ApiError(BAD_PARAMS, "empty name");
		Map<String, Object> v = obj("ResourceId", nextId("VLans", "ResourceId"), "Name", name);
		l(dc.get("VLans")).add(v);
		record(dc, user, "PurchaseVLan", null, name);
		return vlanView(dc, v);
	}

	void renameVlan(Map<String, Object> dc, String user, long id, String name) {
		Map<String, Object> v = byResourceId(dc, "VLans", id);
		if (name.trim().isEmpty()) throw new ApiError(BAD_PARAMS, "empty name");
		v.put("Name", name);
		record(dc, user, "RenameVLan", null, name);
	}

	void removeVlan(Map<String, Object> dc, String user, long id) {
		Map<String, Object> v = byResourceId(dc, "VLans", id);
		if (!l(vlanView(dc, v).get("ServerIds")).isEmpty()) throw new ApiError(IN_USE, "the VLAN has servers");
		l(dc.get("VLans")).remove(v);
		record(dc, user, "RemoveVLan", null, v.get("Name"));
	}

	/** IpRequest {NetworkAdapterId, SetOnVirtualMachine, IpAddressResourceIds}. */
	void associateIps(String user, Map<String, Object> request, boolean associate) {
		List<Map<String, Object>> where = adapter(num(request, "NetworkAdapterId"));
		Map<String, Object> dc = where.get(0), s = where.get(1), a = where.get(2);
		if (!(request.get("IpAddressResourceIds") instanceof List)) throw new ApiError(BAD_PARAMS, "missing IpAddressResourceIds");
		List<Map<String, Object>> ips = new ArrayList<>();
		for (Object id : l(request.get("IpAddressResourceIds"))) {
			Map<String, Object> ip = byResourceId(dc, "IpAddresses", n(id));
			Object at = ip.get("NetworkAdapterId");
			if (associate && at != null && n(at) != n(a.get("Id"))) throw new ApiError(IN_USE, "address " + id + " is in use");
			if (!associate && (at == null || n(at) != n(a.get("Id"))))
				throw new ApiError(BAD_PARAMS, "address " + id + " is not on adapter " + a.get("Id"));
			ips.add(ip);
		}
		if (associate && a.get("VLanResourceId") != null) throw new ApiError(IN_USE, "the adapter is on a VLAN");
		for (Map<String, Object> ip : ips) {
			ip.put("ServerId", associate ? s.get("ServerId") : null);
			ip.put("NetworkAdapterId", associate ? a.get("Id") : null);
			record(dc, user, associate ? "AssociateIpAddress" : "DeassociateIpAddress", s, ip.get("Value"));
		}
	}

	/** VLanRequest {NetworkAdapterId, VLanResourceId, SetOnVirtualMachine, PrivateIps:[{IP, SubNetMask, GateWay}]}. */
	void associateVlan(String user, Map<String, Object> request, boolean associate) {
		List<Map<String, Object>> where = adapter(num(request, "NetworkAdapterId"));
		Map<String, Object> dc = where.get(0), s = where.get(1), a = where.get(2);
		Map<String, Object> v = byResourceId(dc, "VLans", num(request, "VLanResourceId"));
		if (associate) {
			for (Map<String, Object> ip : maps(dc.get("IpAddresses")))
				if (ip.get("NetworkAdapterId") != null && n(ip.get("NetworkAdapterId")) == n(a.get("Id")))
					throw new ApiError(IN_USE, "the adapter has public addresses");
			if (a.get("VLanResourceId") != null && n(a.get("VLanResourceId")) != n(v.get("ResourceId")))
				throw new ApiError(IN_USE, "the adapter is on another VLAN");
			a.put("VLanResourceId", v.get("ResourceId"));
			List<Map<String, Object>> priv = maps(request.get("PrivateIps"));
			a.put("PrivateIp", priv.isEmpty() ? null : priv.get(0).get("IP"));
			a.put("PrivateSubNetMask", priv.isEmpty() ? null : priv.get(0).get("SubNetMask"));
		} else {
			if (a.get("VLanResourceId") == null || n(a.get("VLanResourceId")) != n(v.get("ResourceId")))
				throw new ApiError(BAD_PARAMS, "the adapter is not on VLAN " + v.get("ResourceId"));
			a.put("VLanResourceId", null);
			a.put("PrivateIp", null);
			a.put("PrivateSubNetMask", null);
		}
		record(dc, user, associate ? "AssociateVLan" : "DeassociateVLan", s, v.get("Name"));
	}

	// ---------------------------------------------------------------- creation and update

	/** Server {AdministratorPassword, CPUQuantity, Name, OSTemplateId, RAMQuantity, SmartVMWarePackageID?, Note, VirtualDisks, NetworkAdaptersConfiguration}. */
	void create(Map<String, Object> dc, String user, Map<String, Object> req) {
		Map<String, Object> acc = account();
		if (d(acc.get("Credit")) + d(acc.get("OverdraftLimit")) <= 0) throw new ApiError(NO_CREDIT, "insufficient credit");
		String name = String.valueOf(req.get("Name"));
		if (req.get("Name") == null || name.trim().isEmpty()) throw new ApiError(BAD_PARAMS, "empty name");
		Object pw = req.get("AdministratorPassword");
		if (pw == null || String.valueOf(pw).isEmpty()) throw new ApiError(BAD_PARAMS, "empty administrator password");
		List<Map<String, Object>> tpl = template(num(req, "OSTemplateId"));
		if (tpl == null || !Boolean.TRUE.equals(tpl.get(1).get("Enabled")))
			throw new ApiError(BAD_PARAMS, "unknown or disabled template " + req.get("OSTemplateId"));
		long hv = n(tpl.get(0).get("HypervisorType"));
		Map<String, Object> s = obj("ServerId", nextId("Servers", "ServerId"), "Name", name, "ServerStatus", ON,
				"HypervisorType", hv, "Busy", false, "ControlToolInstalled", false, "OSTemplateId", tpl.get(1).get("Id"),
				"EasyCloudPackageID", null, "CPUQuantity", 0, "RAMQuantity", 0, "VirtualDisks", list(),
				"NetworkAdapters", list(), "Snapshot", null, "Licenses", list(), "AdministratorPassword", pw, "Note", req.get("Note"));
		if (hv == SMART) {
			Object pkgId = req.get("SmartVMWarePackageID");
			Map<String, Object> p = pkgId instanceof Number ? smartPackage(n(pkgId)) : null;
			if (p == null) throw new ApiError(BAD_PARAMS, "a smart server needs a known SmartVMWarePackageID");
			applyPackage(s, p);
		} else {
			long cpu = num(req, "CPUQuantity"), ram = num(req, "RAMQuantity");
			for (Map<String, Object> b : maps(tpl.get(1).get("ResourceBounds"))) {
				long rt = n(b.get("ResourceType")), v = rt == RT_CPU ? cpu : rt == RT_RAM ? ram : -1;
				if (v >= 0 && (v < n(b.get("Min")) || v > n(b.get("Max"))))
					throw new ApiError(BAD_PARAMS, "resource " + rt + " out of bounds: " + v);
			}
			if (cpu < 1 || ram < 1) throw new ApiError(BAD_PARAMS, "CPU and RAM must be at least 1");
			s.put("CPUQuantity", cpu);
			s.put("RAMQuantity", ram);
			for (Map<String, Object> disk : maps(req.get("VirtualDisks"))) {
				long size = num(disk, "Size"), type = num(disk, "VirtualDiskType");
				if (type < 0 || type > 3) throw new ApiError(BAD_PARAMS, "bad VirtualDiskType " + type);
				if (size > 0) l(s.get("VirtualDisks")).add(obj("ResourceType", RT_HD + type, "Size", size));
			}
			boolean hasMain = false;
			for (Map<String, Object> disk : maps(s.get("VirtualDisks"))) hasMain |= n(disk.get("ResourceType")) == RT_HD;
			if (!hasMain) throw new ApiError(BAD_PARAMS, "the main disk (VirtualDiskType 0) is missing");
		}
		long adapterId = nextId("NetworkAdapters", "Id");
		for (int k = 0; k < 3; k++)
			l(s.get("NetworkAdapters")).add(obj("Id", adapterId + k, "VLanResourceId", null, "PrivateIp", null, "PrivateSubNetMask", null));
		// Check the whole network request before changing anything.
		List<Map<String, Object>> adapters = maps(s.get("NetworkAdapters"));
		List<Object[]> attach = new ArrayList<>();
		for (Map<String, Object> nic : maps(req.get("NetworkAdaptersConfiguration"))) {
			long idx = num(nic, "NetworkAdapterType");
			if (idx < 0 || idx > 2) throw new ApiError(BAD_PARAMS, "bad NetworkAdapterType " + idx);
			Map<String, Object> a = adapters.get((int) idx);
			for (Map<String, Object> pub : maps(nic.get("PublicIpAddresses"))) {
				Map<String, Object> ip = byResourceId(dc, "IpAddresses", num(pub, "PublicIpAddressResourceId"));
				if (ip.get("ServerId") != null) throw new ApiError(IN_USE, "address " + ip.get("ResourceId") + " is in use");
				attach.add(new Object[] { ip, a });
			}
			if (nic.get("PrivateVLan") instanceof Map) {
				Map<String, Object> pv = m(nic.get("PrivateVLan"));
				Map<String, Object> v = byResourceId(dc, "VLans", num(pv, "PrivateVLanResourceId"));
				attach.add(new Object[] { v, a, pv });
			}
		}
		l(dc.get("Servers")).add(s);
		for (Object[] x : attach) {
			Map<String, Object> r = m(x[0]), a = m(x[1]);
			if (x.length == 2) {
				r.put("ServerId", s.get("ServerId"));
				r.put("NetworkAdapterId", a.get("Id"));
			} else {
				a.put("VLanResourceId", r.get("ResourceId"));
				a.put("PrivateIp", m(x[2]).get("IPAddress"));
				a.put("PrivateSubNetMask", m(x[2]).get("SubNetMask"));
			}
		}
		long licenceId = nextId("Licenses", "ResourceID");
		for (Map<String, Object> tl : maps(tpl.get(1).get("TemplateLicenses")))
			l(s.get("Licenses")).add(obj("Description", tl.get("Description"), "IsPersistent", tl.get("IsPersistent"),
					"LicenseMode", tl.get("LicenseMode"), "ProductID", tl.get("ProductID"),
					"Quantity", Math.max(n(tl.get("DefaultValue")), n(tl.get("MinValue"))), "ResourceID", licenceId++,
					"TemplateLicenseID", tl.get("TemplateLicenseID"), "Unit", tl.get("Unit")));
		updateLicences(s);
		record(dc, user, "CreateVirtualMachine", s, name);
	}

	private static void applyPackage(Map<String, Object> s, Map<String, Object> p) {
		s.put("EasyCloudPackageID", p.get("PackageID"));
		s.put("CPUQuantity", p.get("CpuQuantity"));
		s.put("RAMQuantity", p.get("RAMQuantity"));
		s.put("VirtualDisks", list(obj("ResourceType", RT_HD, "Size", p.get("Hdd0Quantity"))));
	}

	/** Server {ServerId, RestartAfterExecuted, VirtualDisks:[{Size, VirtualDiskType, VirtualDiskUpdateType}] or SmartVMWarePackageID}. */
	void update(Map<String, Object> dc, String user, Map<String, Object> req) {
		Map<String, Object> s = server(dc, num(req, "ServerId"));
		if (req.get("SmartVMWarePackageID") instanceof Number) {
			Map<String, Object> p = smartPackage(n(req.get("SmartVMWarePackageID")));
			if (p == null || s.get("EasyCloudPackageID") == null) throw new ApiError(BAD_PARAMS, "not a smart server or unknown package");
			applyPackage(s, p);
			record(dc, user, "UpdateVirtualMachine", s, "package " + p.get("PackageID"));
			return;
		}
		if (!(req.get("VirtualDisks") instanceof List)) throw new ApiError(BAD_PARAMS, "nothing to update");
		List<Map<String, Object>> disks = new ArrayList<>();
		for (Map<String, Object> disk : maps(s.get("VirtualDisks"))) disks.add(new LinkedHashMap<>(disk));
		for (Map<String, Object> change : maps(req.get("VirtualDisks"))) {
			long type = RT_HD + num(change, "VirtualDiskType"), size = num(change, "Size"), op = num(change, "VirtualDiskUpdateType");
			Map<String, Object> found = null;
			for (Map<String, Object> disk : disks) if (n(disk.get("ResourceType")) == type) found = disk;
			if (type < RT_HD || type > RT_HD + 3) throw new ApiError(BAD_PARAMS, "bad VirtualDiskType");
			if (op == 1) {
				if (found != null || size < 1) throw new ApiError(BAD_PARAMS, "disk exists or bad size");
				disks.add(obj("ResourceType", type, "Size", size));
			} else if (op == 2) {
				if (found == null || type == RT_HD) throw new ApiError(BAD_PARAMS, "no such disk, or the main disk");
				disks.remove(found);
			} else if (op == 3) {
				if (found == null || size < n(found.get("Size"))) throw new ApiError(BAD_PARAMS, "no such disk, or a smaller size");
				found.put("Size", size);
			} else {
				throw new ApiError(BAD_PARAMS, "bad VirtualDiskUpdateType " + op);
			}
		}
		disks.sort((x, y) -> Long.compare(n(x.get("ResourceType")), n(y.get("ResourceType"))));
		s.put("VirtualDisks", disks);
		if (Boolean.TRUE.equals(req.get("RestartAfterExecuted")) && n(s.get("ServerStatus")) == OFF) s.put("ServerStatus", ON);
		record(dc, user, "UpdateVirtualMachine", s, "disks");
	}

	// ---------------------------------------------------------------- monitoring

	List<Object> monitoringChecks() {
		List<Object> plans = new ArrayList<>();
		for (Map<String, Object> plan : maps(data.get("Monitoring"))) {
			List<Object> checks = new ArrayList<>();
			for (Map<String, Object> c : maps(plan.get("MonitoringCheckDetails"))) {
				Map<String, Object> copy = new LinkedHashMap<>(c);
				copy.remove("CheckEvents");
				checks.add(copy);
			}
			Map<String, Object> p = new LinkedHashMap<>(plan);
			p.put("MonitoringCheckDetails", checks);
			plans.add(p);
		}
		return plans;
	}

	/** The check's events of the last {periods} hours (all of them when periods <= 0), newest first (the app walks them from last to first, in time order). */
	List<Object> checkEvents(long checkId, long periods) {
		for (Map<String, Object> plan : maps(data.get("Monitoring")))
			for (Map<String, Object> c : maps(plan.get("MonitoringCheckDetails")))
				if (n(c.get("MonitoringCheckID")) == checkId) {
					long from = periods <= 0 ? Long.MIN_VALUE : System.currentTimeMillis() - periods * 3600000L;
					List<Map<String, Object>> events = new ArrayList<>();
					for (Map<String, Object> e : maps(c.get("CheckEvents")))
						if (ms(e.get("EventDateTime")) >= from) events.add(e);
					events.sort((x, y) -> Long.compare(ms(y.get("EventDateTime")), ms(x.get("EventDateTime"))));
					return list(obj("MonitoringCheckID", checkId, "CheckEvents", events));
				}
		throw new ApiError(NOT_FOUND, "no monitoring check " + checkId);
	}
}
