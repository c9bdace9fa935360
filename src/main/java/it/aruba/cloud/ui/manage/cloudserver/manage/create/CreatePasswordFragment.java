package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.ui.manage.DataCache;

import java.util.Locale;
import java.util.regex.Pattern;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Holds the password step of server creation and the summary of the chosen configuration; it only
 * reports to the host activity when that activity is a CreateCallbacks.
 */
public class CreatePasswordFragment extends Fragment {

	/**
	 * Static, so one cache is shared by every instance; it is created on the first onCreateView,
	 * and refreshSummary and updateMonthlyCost need that to have run first.
	 */
	private static DataCache dataCache;

	//////////////////////////
	// Listener for the input field
	//////////////////////////

	// Listener for handling the password editing
	private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			CharSequence charSequence =((EditText) v).getText();
			if (charSequence == null){
				return;
			}
			String password = charSequence.toString();
			// An invalid password clears the stored value and notifies the host even when focus is
			// gained; only the error messages wait for focus loss.
			boolean patternCorrect = passwordPattern.matcher(password).matches();
			if (!patternCorrect && host != null) {
				host.getServer().setAdminPassword("");
				host.disableNext();
			}
			if (hasFocus) {
				// Do nothing on focus gained
				return;
			}

			// If the pattern is not valid we need to signal the error
			if (!patternCorrect) {
				// Display an error on the field signalling the problem with the length
				if (password.length() < 7) {
					passwordEditText.setError(getString(R.string.create_server_password_too_short));
				}
				else if (password.length() > 20) {
					passwordEditText.setError(getString(R.string.create_server_password_too_long));
				}
				// Display a general error
				else {
					passwordEditText.setError(getString(R.string.create_server_password_invalid));
				}
				// The repeat field's error is dropped while the first field is invalid, so only
				// one field shows an error.
				passwordRepeatEditText.setError(null);
			}
			// If the password is correct clear the error and check the second field to see if we need to signal an error
			else {
				passwordEditText.setError(null);
				String repeatPassword = "";

				if (passwordRepeatEditText.getText() != null)
					repeatPassword = passwordRepeatEditText.getText().toString();

				// If there is text in the second field we have to check that it matches
				if (repeatPassword.length() > 0) {
					if (!repeatPassword.equals(password)) {
						passwordRepeatEditText.setError(getString(R.string.create_server_invalid_repeat_password));
					}
				}
			}
		}
	};

	// Listener for handling the on text change events
	private TextWatcher passwordTextWatcher = new TextWatcher() {
		// Never reset, so once the field has held 7 or more characters, any shorter text is
		// flagged; before that, short text typed from scratch shows no error.
		private int maxLengthSeen = 0;

		@Override
		public void afterTextChanged(Editable s) {
			boolean patternCorrect = passwordPattern.matcher(s.toString()).matches();
			if (s.length() > this.maxLengthSeen)
				this.maxLengthSeen = s.length();

			// Clear a possible error on the second field
			passwordRepeatEditText.setError(null);
			// If the password is too short we signal the error
			if (this.maxLengthSeen >= 7 && s.length() < 7) {
				passwordEditText.setError(getString(R.string.create_server_password_too_short));
			}
			// If the password is too long we signal the error
			else if (s.length() > 20) {
				passwordEditText.setError(getString(R.string.create_server_password_too_long));
			}
			// In all the other cases we clear the error
			else
				passwordEditText.setError(null);

			if (host != null) {
				String repeatPassword = passwordRepeatEditText.getText().toString();
				// The host gets the password only when it matches the pattern and equals the
				// repeat field; any other state stores an empty password.
				if (patternCorrect && s.toString().equals(repeatPassword)) {
					host.getServer().setAdminPassword(s.toString());
					host.enableNext();
				}
				else {
					host.getServer().setAdminPassword("");
					host.disableNext();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	// Listener for handling the repeat password for the on text change events
	private TextWatcher repeatPasswordTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (passwordEditText.getText() == null)
				return;
			String password = passwordEditText.getText().toString();
			String repeatPassword = s.toString();

			// If the repeatPassword is not empty we have to check if it matches the original password
			if (repeatPassword.length() > 0) {
				if (!repeatPassword.equals(password)) {
					passwordRepeatEditText.setError(getString(R.string.create_server_invalid_repeat_password));
					if (host == null)
						return;
					host.getServer().setAdminPassword("");
					host.disableNext();
				}
				else {
					passwordRepeatEditText.setError(null);
					if (host == null)
						return;

					// Check if also passwordEditText matches the pattern
					if (passwordPattern.matcher(password).matches()) {
						host.getServer().setAdminPassword(password);
						host.enableNext();
					}
				}
			}
			// Otherwise we clean the error
			else {
				passwordRepeatEditText.setError(null);
				if (host == null)
					return;
				host.getServer().setAdminPassword("");
				host.disableNext();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	//////////////////////////
	// Attributes
	//////////////////////////

	// Host activity
	private CreateCallbacks host = null;
	// Editor for password
	private EditText passwordEditText = null;
	// Editor for the repeated password
	private EditText passwordRepeatEditText = null;
	// Pattern for matching input of password
	private Pattern passwordPattern = null;


	//////////////////////////
	// Constructor
	//////////////////////////

	public CreatePasswordFragment() {
		super();

		// Compiled once per instance and shared by all three listeners.
		passwordPattern = Pattern.compile(AppConstants.getPasswordPattern());
	}


	//////////////////////////
	// Methods
	//////////////////////////

	// Method that checks the password
	private boolean isPasswordValid() {
		try {
			if (passwordEditText.getText() == null)
				return false;
			if (passwordRepeatEditText.getText() == null)
				return false;
			if (passwordPattern.matcher(passwordEditText.getText().toString()).matches()
					&& passwordEditText.getText().toString().equals(passwordRepeatEditText.getText().toString()))
				return true;
			return false;
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View fragmentRoot = inflater.inflate(R.layout.fragment_ac_manage_smart_summary, container, false);

		passwordEditText = (EditText) fragmentRoot.findViewById(R.id.passwordEditText);
		passwordEditText.addTextChangedListener(passwordTextWatcher);
		passwordEditText.setOnFocusChangeListener(passwordFocusListener);

		passwordRepeatEditText = (EditText) fragmentRoot.findViewById(R.id.passwordRepeatEditText);
		passwordRepeatEditText.addTextChangedListener(repeatPasswordTextWatcher);

		if (dataCache == null)
			dataCache = new DataCache();

		return fragmentRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that is not a CreateCallbacks leaves host null; every host-dependent step
			// then does nothing.
			host = (CreateCallbacks) activity;
		}
		catch (ClassCastException e) {
			host = null;
		}
	}

	// Method for updating details of the summary
	public void refreshSummary() {

		if (host == null) {
			// With no host, the password fields are hidden, since nothing could receive the
			// password.
			hidePasswordContainer();
			return;
		}
		ServerDetails serverDetails = host.getServer();

		TextViewUtils.setText(getActivity(), serverDetails.getName(), R.id.cloudserverNameTextView);
		TextViewUtils.setText(getActivity(), ErrorMessages.hypervisorTypeName(serverDetails.getHypervisorType()), R.id.cloudHypervisorTextView);
		TextViewUtils.setText(getActivity(), serverDetails.getTemplateDescription(), R.id.osTemplateTextView);
		TextViewUtils.setIntText(getActivity(), serverDetails.getCpuCount(), R.id.cpuCountTextView);
		TextViewUtils.setIntText(getActivity(), serverDetails.getRamCount(), R.id.ramCountTextView);
		Integer hardDisk = serverDetails.getHdCounts().get(AppConstants.ResourceType.HD);
		// A missing first disk shows the empty placeholder, not "null".
		TextViewUtils.setText(getActivity(), hardDisk == null ? getString(R.string.empty_value) : hardDisk.toString() , R.id.cloudHdTextView);
		TextViewUtils.setText(getActivity(), dataCache.getName(serverDetails.getHypervisorType().getValue(), serverDetails.getBillingId(), Locale.getDefault().getLanguage()), R.id.cloudSizeTextView);

		// Requires at least one network adapter; its address count drives the label, so 1 gives
		// the plain text and any other count, including 0, the formatted text.
		int addressCount = serverDetails.getEthernetConfiguration().get(0).getAddresses().size();
		if (addressCount == 1)
			TextViewUtils.setText(getActivity(), getString(R.string.create_networking_auto_ip), R.id.networkingEth1IfDetails);
		else
			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_networking_auto_ip_with_param), addressCount) , R.id.networkingEth1IfDetails);

		if(ACSession.getInstance().getUsername() != null){
			TextViewUtils.setText(getActivity(), ErrorMessages.formatAccountName(ACSession.getInstance().getUsername()), R.id.accountNameTextView);
		}
		updateMonthlyCost();

		// Only the invalid state is signalled here; a valid pair is reported by the watchers as it
		// is typed.
		if(!isPasswordValid()){
			host.disableNext();
		}
	}

	// Method updating the monthly cost on the costTextView
	public void updateMonthlyCost() {
		if (host == null)
			return;
		if (host.getResourceItems() == null)
			return;
		int templateProductId = host.getServer().getTemplateProductId();
		AppConstants.HypervisorType hyperType = host.getServer().getHypervisorType();

		double resourceCost = 0.0;
		for (BillingItem priceItem: host.getResourceItems()) {
			// The template item is matched by product id before the resource-type checks, so it is
			// never also priced as a resource.
			if (priceItem.getProductId() == templateProductId) {
				// Convert the template price to an hourly price
				resourceCost += priceItem.getValue() / (30.0 * 24.0);
				continue;
			}
			if (priceItem.getResourceType() == AppConstants.ResourceType.Ram && priceItem.getHypervisorType() == hyperType) {
				// Calculate memory price per GB
				double memPriceGb = priceItem.getValue() / priceItem.getTimeUnitInHours();
				resourceCost += memPriceGb * host.getServer().getRamCount();
			}
			else if (priceItem.getResourceType() == AppConstants.ResourceType.Cpu && priceItem.getHypervisorType() == hyperType) {
				// Calculate processor price per Vcpu
				double cpuPricePerVcpu = priceItem.getValue() / priceItem.getTimeUnitInHours();
				resourceCost += cpuPricePerVcpu * host.getServer().getCpuCount();
			}
			else if (priceItem.getResourceType() == AppConstants.ResourceType.HD && priceItem.getHypervisorType() == hyperType) {
				// Price of the first disk
				Integer hdSize = host.getServer().getHdCounts().get(AppConstants.ResourceType.HD);
				// A disk slot not in the server's sizes adds no cost.
				if (hdSize == null)
					continue;
				resourceCost += (priceItem.getValue() / priceItem.getTimeUnitInHours()) * hdSize;
			}
			else if (priceItem.getResourceType() == AppConstants.ResourceType.HD1 && priceItem.getHypervisorType() == hyperType) {
				// Price of the second disk
				Integer hdSize = host.getServer().getHdCounts().get(AppConstants.ResourceType.HD1);
				if (hdSize == null)
					continue;
				resourceCost += (priceItem.getValue() / priceItem.getTimeUnitInHours()) * hdSize;
			}
			else if (priceItem.getResourceType() == AppConstants.ResourceType.HD2 && priceItem.getHypervisorType() == hyperType) {
				// Price of the third disk
				Integer hdSize = host.getServer().getHdCounts().get(AppConstants.ResourceType.HD2);
				if (hdSize == null)
					continue;
				resourceCost += (priceItem.getValue() / priceItem.getTimeUnitInHours()) * hdSize;
			}
			else if (priceItem.getResourceType() == AppConstants.ResourceType.HD3 && priceItem.getHypervisorType() == hyperType) {
				// Price of the fourth disk
				Integer hdSize = host.getServer().getHdCounts().get(AppConstants.ResourceType.HD3);
				if (hdSize == null)
					continue;
				resourceCost += (priceItem.getValue() / priceItem.getTimeUnitInHours()) * hdSize;
			}
		}
		// The size price is added after scaling, so it is taken as a monthly amount.
		resourceCost = resourceCost * (24.0 * 30.0) +
				dataCache.getPrice(hyperType.getValue(), host.getServer().getBillingId());
		TextViewUtils.setText(getActivity(), StringUtils.formatNumberWithDigits(resourceCost, 2, true),R.id.monthlyCostTextView);
	}
	public void hidePasswordContainer() {
		ViewUtils.hideView(getActivity(), R.id.passwordContainer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The summary is filled in after the superclass call.
		refreshSummary();
	}
}
