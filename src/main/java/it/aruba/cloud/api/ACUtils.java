package it.aruba.cloud.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.aruba.cloud.model.ProductConfig;

/**
 * Helpers shared by the tasks and the screens.
 */
public class ACUtils {

	/** Request code of the Play services recovery dialog. */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public enum PlayServicesStatus {
		/** Play services are usable. */
		Installed,
		/** Play services are missing and the user cannot fix it. */
		Critical,
		/** The user can fix it: the recovery dialog is (or could be) shown. */
		TryingToRecover
	}

	/**
	 * Unwraps a JSONP reply, {@code callbackName( ... )} with an optional ';', into its JSON text.
	 * Any other text (plain JSON included) is returned unchanged, and null stays null.
	 */
	public static String extractText(String text) {
		if (text == null) {
			return null;
		}

		String trimmed = text.trim();
		int open = trimmed.indexOf('(');
		if (open <= 0) {
			return text;
		}

		// the part before '(' must be a (dotted) function name
		String callback = trimmed.substring(0, open).trim();
		if (!callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
			return text;
		}

		String body = trimmed;
		if (body.endsWith(";")) {
			body = body.substring(0, body.length() - 1).trim();
		}
		if (!body.endsWith(")")) {
			return text;
		}

		return body.substring(open + 1, body.length() - 1).trim();
	}

	/**
	 * Checks Play services without showing any dialog.
	 */
	public static PlayServicesStatus checkPlayServices(Activity activity) {
		return checkPlayServices(activity, false, null);
	}

	/**
	 * Checks Play services. When the problem can be fixed by the user and showRecoveryDialog is
	 * set, Google's recovery dialog is shown; cancelListener runs if the user cancels it.
	 */
	public static PlayServicesStatus checkPlayServices(Activity activity, boolean showRecoveryDialog,
			DialogInterface.OnCancelListener cancelListener) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int result = availability.isGooglePlayServicesAvailable(activity);

		if (result == ConnectionResult.SUCCESS) {
			return PlayServicesStatus.Installed;
		}

		if (!availability.isUserResolvableError(result)) {
			return PlayServicesStatus.Critical;
		}

		if (showRecoveryDialog) {
			Dialog dialog = availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST, cancelListener);
			if (dialog == null) {
				return PlayServicesStatus.Critical;
			}
			dialog.show();
		}

		return PlayServicesStatus.TryingToRecover;
	}

	/**
	 * Licence units for a server: Fixed gives the default value; PerCpu and PerRam give the CPU or
	 * RAM count rounded up to a multiple of the unit. Never less than the parameter's minimum.
	 * For example unit 2, minimum 4: 5 CPUs give 6, 2 CPUs give 4.
	 */
	public static int computeRoundedQuantity(ProductConfig.LicenseParameter parameter, int cpuCount, int ramCount) {
		AppConstants.ScalingMode mode = parameter.getLicenseMode();

		int quantity;
		if (mode == AppConstants.ScalingMode.PerCpu) {
			quantity = Math.max(cpuCount, 0);
		} else if (mode == AppConstants.ScalingMode.PerRam) {
			quantity = Math.max(ramCount, 0);
		} else {
			return Math.max(parameter.getDefaultValue(), parameter.getMinValue());
		}

		int unit = parameter.getUnit();
		if (unit > 1) {
			quantity = ((quantity + unit - 1) / unit) * unit;
		}

		return Math.max(quantity, parameter.getMinValue());
	}
}
