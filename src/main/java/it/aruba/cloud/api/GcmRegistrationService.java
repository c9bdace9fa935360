package it.aruba.cloud.api;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Keeps the push registration token, where ACSession.getGcmRegistrationId() reads it. The login
 * sends it as the device id and the logout unregisters it.
 */
public class GcmRegistrationService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		getSharedPreferences(ACSession.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(ACSession.PREF_GCM_REGISTRATION_ID, token)
				.apply();
	}

	/**
	 * Nothing to do here: subclasses show the message.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}
}
