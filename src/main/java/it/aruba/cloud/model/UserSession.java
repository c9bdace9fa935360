/*
 * Holds one user's session data: username and password, the chosen datacenter endpoint, the auth
 * token, a GCM registration id and the app version, each kept as set with no checks.
 */
package it.aruba.cloud.model;

public class UserSession {
	
	private String username = "";
	private String password = "";
	/**
	 * Null until setDatacenter is called.
	 */
	private ServiceEndpoint datacenter = null;
	private String authToken = "";
	
	/**
	 * Starts as null, unlike the other strings, which start empty, so callers must test for null
	 * before using it.
	 */
	private String gcmRegistrationId = null;
	private String appVersion = "";
	
	public String getUsername() {
		return username;
	}

	public void setDatacenter(ServiceEndpoint datacenter) {
		this.datacenter = datacenter;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ServiceEndpoint getDatacenter() {
		return datacenter;
	}

	public void setAuthToken(String token) {
		this.authToken = token;
	}
	
	public String getAuthToken() {
		return authToken;
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
		
	}
	
	public String getGcmRegistrationId() {
		return gcmRegistrationId;
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + 
		"[Username="+ this.username + 
		", Password="+ this.password + 
		", Datacenter="+ this.datacenter + 
		", AuthToken="+ this.authToken + 
		", GcmRegistrationId="+ this.gcmRegistrationId + 
		"AppVersion"+ this.appVersion + "]";
	}

}
