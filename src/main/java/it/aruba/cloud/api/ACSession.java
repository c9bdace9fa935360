package it.aruba.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.model.ProductConfigList;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.model.UserSession;
import it.aruba.cloud.tasks.HypervisorListTask;
import it.aruba.cloud.tasks.LoginTask;
import it.aruba.cloud.tasks.PriceListTask;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mivaza.microutils.util.AesCrypto;
import org.mivaza.microutils.util.HexUtils;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.StringUtils;

/**
 * The session of the signed-in user: credentials, chosen datacenter, auth token, the datacenter
 * list and the template catalog.
 *
 * A successful login saves the username, the password (AES encrypted) and the datacenter id in the
 * preferences, so the next start logs in by itself (hasCredentials()). The auth token lives only in
 * memory. Every callback is delivered on the main thread.
 */
public class ACSession {

	/** Preferences of the app (the splash keeps its privacy flags there too). */
	static final String PREFERENCES = "it.aruba.cloud_pref";
	/** Push registration token, written by GcmRegistrationService. */
	static final String PREF_GCM_REGISTRATION_ID = "gcmRegistrationId";

	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_DATACENTER_ID = "datacenterId";
	private static final String PREF_DATACENTERS = "datacenters";
	/** Hex AES key made on the first save; the saved password is "ivHex:base64". */
	private static final String PREF_CREDENTIALS_KEY = "credentialsKey";

	/** Result code of a login refused for wrong username or password. */
	private static final int WRONG_CREDENTIALS = 3;

	public interface LoginCallback {
		void onLoginError(int errorCode);
		void onLoggedIn();
	}

	public interface ServicesCallback {
		void onPriceListLoaded(ArrayList<BillingItem> items);
		void onServicesError(int code);
	}

	public interface ServiceInfoCallback {
		void onServiceInfoReceived();
		void onServiceInfoError(int errorCode);
	}

	private static ACSession instance;

	/** Application context; null when getInstance() ran before init(), then nothing is saved. */
	private final Context context;

	private final UserSession session = new UserSession();

	/** True while username and password in memory are the saved ones. */
	private boolean credentialsSaved = false;

	private ArrayList<ServiceEndpoint> datacenters = new ArrayList<ServiceEndpoint>();

	private ProductConfigList serviceInfo = null;

	private AppConstants.FtpAccountStatus ftpStatus = null;
	private int refreshInterval = 0;

	/** Result of the last syncLogin() of each worker thread. */
	private final ThreadLocal<Integer> syncResult = new ThreadLocal<Integer>();

	private ACSession(Context context) {
		this.context = context;
		load();
	}

	/**
	 * Creates the session and loads what the last run saved. Called once by the Application.
	 */
	public static synchronized void init(Context appContext) {
		instance = new ACSession(appContext == null ? null : appContext.getApplicationContext());
	}

	public static synchronized ACSession getInstance() {
		if (instance == null) {
			instance = new ACSession(null);
		}
		return instance;
	}

	// --------------------------------------------------------------------
	// Credentials and state
	// --------------------------------------------------------------------

	public String getUsername() {
		return session.getUsername();
	}

	public void setUsername(String username) {
		if (username == null) {
			username = "";
		}
		if (!username.equals(session.getUsername())) {
			credentialsSaved = false;
		}
		session.setUsername(username);
	}

	public String getPassword() {
		return session.getPassword();
	}

	public void setPassword(String password) {
		if (password == null) {
			password = "";
		}
		if (!password.equals(session.getPassword())) {
			credentialsSaved = false;
		}
		session.setPassword(password);
	}

	public String getAuthToken() {
		return session.getAuthToken();
	}

	/**
	 * @return true when a previous login saved its credentials
	 */
	public boolean hasCredentials() {
		SharedPreferences prefs = preferences();
		if (prefs == null) {
			return false;
		}
		return !StringUtils.isEmpty(prefs.getString(PREF_USERNAME, null))
				&& !StringUtils.isEmpty(prefs.getString(PREF_PASSWORD, null));
	}

	/**
	 * @return the push registration token, or null when the device has none yet
	 */
	public String getGcmRegistrationId() {
		SharedPreferences prefs = preferences();
		if (prefs == null) {
			return null;
		}
		return prefs.getString(PREF_GCM_REGISTRATION_ID, null);
	}

	/**
	 * Forgets the token, the credentials (saved ones too) and the catalog. The datacenter list and
	 * the current datacenter stay.
	 */
	public void clearSession() {
		session.setAuthToken("");
		session.setUsername("");
		session.setPassword("");
		credentialsSaved = false;
		serviceInfo = null;
		ftpStatus = null;
		refreshInterval = 0;

		SharedPreferences prefs = preferences();
		if (prefs != null) {
			prefs.edit().remove(PREF_USERNAME).remove(PREF_PASSWORD).apply();
		}
	}

	/**
	 * Forgets the auth token, so the flow that follows logs in again.
	 */
	public void resetState() {
		session.setAuthToken("");
	}

	public void setFtpStatus(AppConstants.FtpAccountStatus status) {
		this.ftpStatus = status;
	}

	public void setRefreshInterval(int interval) {
		this.refreshInterval = interval;
	}

	// --------------------------------------------------------------------
	// Datacenters
	// --------------------------------------------------------------------

	public ServiceEndpoint getDatacenter() {
		return session.getDatacenter();
	}

	/**
	 * Callers often pass only an id (new ServiceEndpoint(id)): the full endpoint is taken from the
	 * saved list. An id missing from the list is kept as given.
	 */
	public void setDatacenter(ServiceEndpoint datacenter) {
		session.setDatacenter(resolve(datacenter));
	}

	/**
	 * @return the saved datacenter list, never null
	 */
	public ArrayList<ServiceEndpoint> getDatacenters() {
		ArrayList<ServiceEndpoint> list = null;
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			list = ServiceEndpoint.parseList(prefs.getString(PREF_DATACENTERS, null));
		}
		if (list == null) {
			list = new ArrayList<ServiceEndpoint>(datacenters);
		}
		return list;
	}

	public void saveDatacenterList(ArrayList<ServiceEndpoint> list) {
		datacenters = list == null ? new ArrayList<ServiceEndpoint>() : new ArrayList<ServiceEndpoint>(list);

		SharedPreferences prefs = preferences();
		if (prefs != null) {
			prefs.edit().putString(PREF_DATACENTERS, ServiceEndpoint.toJsonArrayString(datacenters)).apply();
		}

		// the current datacenter may have a new address
		if (session.getDatacenter() != null) {
			session.setDatacenter(resolve(session.getDatacenter()));
		}
	}

	private ServiceEndpoint resolve(ServiceEndpoint datacenter) {
		if (datacenter == null) {
			return null;
		}
		for (ServiceEndpoint se : datacenters) {
			if (se.getId() == datacenter.getId()) {
				return se;
			}
		}
		return datacenter;
	}

	// --------------------------------------------------------------------
	// Login
	// --------------------------------------------------------------------

	/**
	 * Asks a new auth token with the session's credentials and datacenter. On success the
	 * credentials are saved. A refusal of saved credentials (expired or wrong) is reported as
	 * AppConstants.getSessionExpiredCode(), which makes the screens log out.
	 */
	public void login(final LoginCallback callback) {
		final boolean savedCredentials = credentialsSaved;
		prepareRequest();

		LoginTask task = new LoginTask();
		task.setListener(new LoginTask.LoginListener() {
			@Override
			public void onTokenReceived(UserSession userSession) {
				saveCredentials();
				if (callback != null) {
					callback.onLoggedIn();
				}
			}

			@Override
			public void onLoginError(int errorCode) {
				if (callback != null) {
					callback.onLoginError(refusalCode(errorCode, savedCredentials));
				}
			}
		});
		task.execute(new UserSession[] { session });
	}

	/**
	 * Logs in again on the calling (worker) thread, for a task whose token has expired. On
	 * failure getSyncResult() gives the error code.
	 *
	 * @return true when a new token has been received
	 */
	public synchronized boolean syncLogin() {
		if (StringUtils.isEmpty(session.getUsername()) || StringUtils.isEmpty(session.getPassword())
				|| session.getDatacenter() == null) {
			// nothing to renew the session with
			syncResult.set(AppConstants.getSessionExpiredCode());
			return false;
		}

		prepareRequest();

		LoginTask task = new LoginTask();
		if (task.requestToken(session) != null) {
			saveCredentials();
			syncResult.set(0);
			return true;
		}

		syncResult.set(refusalCode(task.getErrorCode(), true));
		return false;
	}

	/**
	 * @return the error code of the last failed syncLogin() of this thread
	 */
	public int getSyncResult() {
		Integer result = syncResult.get();
		return result == null ? 0 : result;
	}

	private static int refusalCode(int errorCode, boolean savedCredentials) {
		if (savedCredentials && (errorCode == AppConstants.getSessionExpiredCode() || errorCode == WRONG_CREDENTIALS)) {
			return AppConstants.getSessionExpiredCode();
		}
		return errorCode;
	}

	/** The device id and app version sent along with the login. */
	private void prepareRequest() {
		session.setGcmRegistrationId(getGcmRegistrationId());

		String version = null;
		if (context != null) {
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				Logger.error("[ACSession] No package info: " + e);
			}
		}
		session.setAppVersion(version == null ? "" : version);
	}

	// --------------------------------------------------------------------
	// Catalog and prices
	// --------------------------------------------------------------------

	/**
	 * @return the template catalog of the last fetchServiceInfo(), or null
	 */
	public ProductConfigList getServiceInfo() {
		return serviceInfo;
	}

	public void fetchServiceInfo(final ServiceInfoCallback callback) {
		HypervisorListTask task = new HypervisorListTask();
		task.setListener(new HypervisorListTask.HypervisorListListener() {
			@Override
			public void onHypervisorsLoaded(ProductConfigList items) {
				serviceInfo = items;
				if (callback != null) {
					callback.onServiceInfoReceived();
				}
			}

			@Override
			public void onHypervisorsError(int resultCode) {
				if (callback != null) {
					callback.onServiceInfoError(resultCode);
				}
			}
		});
		task.execute();
	}

	public void fetchServices(final ServicesCallback callback) {
		PriceListTask task = new PriceListTask();
		task.setListener(new PriceListTask.PriceListListener() {
			@Override
			public void onPriceListLoaded(ArrayList<BillingItem> priceList) {
				if (callback != null) {
					callback.onPriceListLoaded(priceList);
				}
			}

			@Override
			public void onPriceListError(int resultCode) {
				if (callback != null) {
					callback.onServicesError(resultCode);
				}
			}
		});
		task.execute();
	}

	// --------------------------------------------------------------------
	// Saved state
	// --------------------------------------------------------------------

	private SharedPreferences preferences() {
		return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private void load() {
		SharedPreferences prefs = preferences();
		if (prefs == null) {
			return;
		}

		ArrayList<ServiceEndpoint> list = ServiceEndpoint.parseList(prefs.getString(PREF_DATACENTERS, null));
		if (list != null) {
			datacenters = list;
		}

		if (prefs.contains(PREF_DATACENTER_ID)) {
			setDatacenter(new ServiceEndpoint(prefs.getInt(PREF_DATACENTER_ID, 0)));
		}

		if (hasCredentials()) {
			session.setUsername(prefs.getString(PREF_USERNAME, ""));
			session.setPassword(decryptPassword(prefs.getString(PREF_PASSWORD, "")));
			credentialsSaved = true;
		}
	}

	private void saveCredentials() {
		SharedPreferences prefs = preferences();
		if (prefs == null || StringUtils.isEmpty(session.getUsername()) || StringUtils.isEmpty(session.getPassword())) {
			// nothing to keep (or a logout came first)
			return;
		}
		credentialsSaved = true;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_USERNAME, session.getUsername());
		editor.putString(PREF_PASSWORD, encryptPassword(session.getPassword()));
		if (session.getDatacenter() != null) {
			editor.putInt(PREF_DATACENTER_ID, session.getDatacenter().getId());
		}
		editor.apply();
	}

	/** The AES key of this installation, made and saved on first use. */
	private byte[] credentialsKey() {
		SharedPreferences prefs = preferences();
		String hex = prefs.getString(PREF_CREDENTIALS_KEY, null);
		if (hex == null || hex.length() != 32) {
			hex = randomHex(16);
			prefs.edit().putString(PREF_CREDENTIALS_KEY, hex).apply();
		}
		return HexUtils.hexToBytes(hex);
	}

	private String encryptPassword(String password) {
		String ivHex = randomHex(16);
		return ivHex + ":" + AesCrypto.encrypt(credentialsKey(), HexUtils.hexToBytes(ivHex), password);
	}

	/** The inverse of encryptPassword (AesCrypto only encrypts); "" when it cannot be read. */
	private String decryptPassword(String saved) {
		int separator = saved.indexOf(':');
		if (separator < 0) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(credentialsKey(), "AES"),
					new IvParameterSpec(HexUtils.hexToBytes(saved.substring(0, separator))));
			byte[] plain = cipher.doFinal(Base64.decode(saved.substring(separator + 1), Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			Logger.error("[ACSession] Cannot read the saved password: " + e);
			return "";
		}
	}

	private static String randomHex(int byteCount) {
		byte[] bytes = new byte[byteCount];
		new SecureRandom().nextBytes(bytes);
		StringBuilder hex = new StringBuilder(byteCount * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
