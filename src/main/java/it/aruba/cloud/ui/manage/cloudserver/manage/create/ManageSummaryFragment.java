/*
 * Summary step of server creation: it fills the view from the host's server and template, computes
 * hourly and monthly cost from the host's billing items, and collects the admin password. Two text
 * watchers and a focus listener check the password and repeat fields against a pattern from
 * AppConstants. A matching, confirmed password is stored on the server and enables Next; a failing
 * state stores an empty password and disables Next. updateSummary runs from onActivityCreated,
 * once the views exist, and ends with updateCost; without a CreateCallbacks host this work is
 * skipped.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.ui.manage.cloudserver.LicenseItem;
import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ServerDetails;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

public class ManageSummaryFragment extends Fragment {

    /**
     * Runs on every focus change of the password field. An invalid password clears the stored
     * password and disables Next; error messages are set only when focus leaves. A valid password
     * here does not by itself enable Next.
     */
    private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Editable passwordEditable = ((EditText)v).getText();
            if (passwordEditable == null) {
                return;
            }

            String password = passwordEditable.toString();

            boolean isValid = passwordPattern.matcher(password).matches();
            if (!isValid && callbacks != null) {
                callbacks.getServer().setAdminPassword("");
                callbacks.disableNext();
            }

            if (hasFocus) {
                return;
            }

            // The bounds 7 and 20 only pick the message, while validity comes from the pattern, so
            // a 10-character password that fails the pattern gets the generic invalid message.
            if ( !isValid ) {
                if ( password.length() < 7 ) {
                    passwordField.setError( getString(R.string.create_server_password_too_short) );
                } else if ( password.length() > 20 ) {
                    passwordField.setError( getString(R.string.create_server_password_too_long) );
                } else {
                    passwordField.setError( getString(R.string.create_server_password_invalid) );
                }

                // The repeat field's error is cleared so that only the first field shows a
                // problem.
                passwordRepeatField.setError(null);
            } else {
                passwordField.setError(null);
                String repeatPassword = "";
                if ( passwordRepeatField.getText()!=null ) {
                    repeatPassword = passwordRepeatField.getText().toString();
                }
                // An empty repeat field is not flagged; a non-empty one that differs from the
                // password gets the mismatch error.
                if ( repeatPassword.length()>0 ) {
                    if ( !repeatPassword.equals(password) ) {
                        passwordRepeatField.setError( getString(R.string.create_server_invalid_repeat_password) );
                    }
                }
            }
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        // Longest length this field has reached, kept across edits for the life of the watcher.
        private int maxLength = 0;

        @Override
        public void afterTextChanged(Editable s) {

            String password = s.toString();
            boolean isValid = passwordPattern.matcher(password).matches();

            int length = password.length();
            maxLength = Math.max(length, maxLength);

            // Editing the first field clears the repeat field's mismatch error. It is set again by
            // editing the repeat field, or when focus leaves the first field.
            passwordRepeatField.setError(null);

            // Too-short shows only after the field has once held 7 or more characters: typing 3
            // characters shows nothing, but typing 7 and deleting back to 6 shows it. 21 or more
            // characters shows too-long.
            if ( maxLength>=7 && length<7 ) {
                passwordField.setError( getString(R.string.create_server_password_too_short) );
            } else if ( length<=20 ) {
                passwordField.setError(null);
            } else {
                passwordField.setError( getString(R.string.create_server_password_too_long) );
            }

            if ( callbacks==null ) {
                return;
            }

            String repeatPassword = passwordRepeatField.getText().toString();
            // Next is enabled only when the pattern matches and both fields are equal; any other
            // edit stores an empty password and disables Next.
            if ( isValid && password.equals(repeatPassword) ) {
                callbacks.getServer().setAdminPassword(password);
                callbacks.enableNext();
            } else {
                callbacks.getServer().setAdminPassword("");
                callbacks.disableNext();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {}

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    };

    private TextWatcher repeatPasswordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if ( passwordField.getText()==null ) {
                return;
            }

            String password = passwordField.getText().toString();
            String repeatPassword = s.toString();

            // Equal non-empty fields clear the error. The password is stored and Next enabled only
            // if the pattern also matches; otherwise the stored password and Next stay as they
            // were.
            if ( repeatPassword.length()>0 && repeatPassword.equals(password) ) {
                passwordRepeatField.setError(null);

                if ( callbacks!=null && passwordPattern.matcher(password).matches() ) {
                    callbacks.getServer().setAdminPassword(password);
                    callbacks.enableNext();
                }
            } else {
                // A non-empty mismatch is flagged and an emptied repeat field just loses its
                // error; both cases store an empty password and disable Next.
                if ( repeatPassword.length()>0 ) {
                    passwordRepeatField.setError( getString(R.string.create_server_invalid_repeat_password) );
                } else {
                    passwordRepeatField.setError(null);
                }

                if ( callbacks==null ) {
                    return;
                }

                callbacks.getServer().setAdminPassword("");
                callbacks.disableNext();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {}

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {}
    };

    /**
     * Host activity, or null when it does not implement CreateCallbacks; the methods and watchers
     * below then skip their host work.
     */
    private CreateCallbacks callbacks = null;

    private EditText passwordField = null;
    private EditText passwordRepeatField = null;
    private RecyclerView licensesList;

    /**
     * Compiled once per fragment instance from the configured password pattern, and shared by all
     * the password checks here.
     */
    private Pattern passwordPattern = Pattern.compile( AppConstants.getPasswordPattern() );
    private LicensesAdapter licensesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ac_manage_summary, container, false);

        passwordField = (EditText)root.findViewById(R.id.passwordEditText);
        passwordField.addTextChangedListener(passwordWatcher);
        passwordField.setOnFocusChangeListener(passwordFocusListener);

        passwordRepeatField = (EditText)root.findViewById(R.id.passwordRepeatEditText);
        passwordRepeatField.addTextChangedListener(repeatPasswordWatcher);


        // Licenses List

        licensesList = (RecyclerView) root.findViewById(R.id.licenses_list_view);

        //Initialize layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        licensesList.setLayoutManager(layoutManager);

        //Add line divider
        final DividerItemDecoration itemDecoration =
                new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        licensesList.addItemDecoration(itemDecoration);

        return root;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            callbacks = (CreateCallbacks)activity;
        }
        catch( ClassCastException ex ) {
            // Left null, so that updateSummary hides the password area instead of failing.
            callbacks = null;
        }
    }

    /**
     * Reads values from callbacks.getServer() and writes them into views looked up through the
     * activity, so the fragment's view must already be created.
     */
    public void updateSummary(){
        if ( callbacks==null ) {
            // With no host there is no server to show, so only the password area is hidden.
            hidePasswordContainer();
            return;
        }

        ServerDetails server = callbacks.getServer();
        TextViewUtils.setText(getActivity(), server.getName(), R.id.cloudserverNameTextView);
        TextViewUtils.setText(getActivity(), ErrorMessages.hypervisorTypeName( server.getHypervisorType() ), R.id.cloudHypervisorTextView);
        TextViewUtils.setText(getActivity(), server.getTemplateDescription(), R.id.osTemplateTextView);

        TextViewUtils.setIntText(getActivity(), server.getCpuCount(), R.id.cpuCountTextView);
        TextViewUtils.setIntText(getActivity(), server.getRamCount(), R.id.ramCountTextView);

        // A disk type with no entry in the counts map shows the empty-value placeholder instead of
        // a number.
        String none =  getString(R.string.empty_value);
        TextViewUtils.setText(getActivity(), null != server.getHdCounts().get(AppConstants.ResourceType.HD) ?
                server.getHdCounts().get(AppConstants.ResourceType.HD).toString() : none, R.id.hdCountTextView);
        TextViewUtils.setText(getActivity(), null != server.getHdCounts().get(AppConstants.ResourceType.HD1) ?
                server.getHdCounts().get(AppConstants.ResourceType.HD1).toString() : none,R.id.hd1CountTextView);
        TextViewUtils.setText(getActivity(), null != server.getHdCounts().get(AppConstants.ResourceType.HD2) ?
                server.getHdCounts().get(AppConstants.ResourceType.HD2).toString() : none,R.id.hd2CountTextView);
        TextViewUtils.setText(getActivity(), null != server.getHdCounts().get(AppConstants.ResourceType.HD3) ?
                server.getHdCounts().get(AppConstants.ResourceType.HD3).toString() : none,R.id.hd3CountTextView);

        // One address gives the plain auto-IP text; any other count, for example 3, is formatted
        // into the parameterised string.
        int addressCount = server.getEthernetConfiguration().get(0).getAddresses().size();
        if ( addressCount==1 ) {
            TextViewUtils.setText(getActivity(), getString(R.string.create_networking_auto_ip), R.id.networkingEth1IfDetails);
        } else {
            String format = getString(R.string.create_networking_auto_ip_with_param);
            TextViewUtils.setText(getActivity(), String.format(format, addressCount), R.id.networkingEth1IfDetails);
        }

        // Indexes 1 and 2 are read without a check, so the configuration must hold at least three
        // interfaces, or get throws IndexOutOfBoundsException. The second and third interfaces
        // appear only when they have a virtual switch, and these views are shown here but never
        // hidden.
        ServerDetails.EthernetInterface eth2 = server.getEthernetConfiguration().get(1);
        if ( eth2.getVirtualSwitch()!=null ) {
            TextViewUtils.setText(getActivity(), getString(R.string.networking_virtual_switch), R.id.networkingEth2IfName);
            TextViewUtils.setText(getActivity(), eth2.getVirtualSwitch().getName(), R.id.networkingEth2IfDetails);

            ViewUtils.setViewVisible(getActivity(), R.id.networkingEth1Separator);
            ViewUtils.setViewVisible(getActivity(), R.id.networkingEth2Container);
        }

        ServerDetails.EthernetInterface eth3 = server.getEthernetConfiguration().get(2);
        if ( eth3.getVirtualSwitch()!=null ) {
            TextViewUtils.setText(getActivity(), getString(R.string.networking_virtual_switch), R.id.networkingEth3IfName);
            TextViewUtils.setText(getActivity(), eth3.getVirtualSwitch().getName(), R.id.networkingEth3IfDetails);

            ViewUtils.setViewVisible(getActivity(), R.id.networkingEth2Separator);
            ViewUtils.setViewVisible(getActivity(), R.id.networkingEth3Container);
        }

        // The template's OS type name is written to accountNameTextView; with no template that
        // view keeps its previous text.
        if (callbacks.getTemplate()!=null){
            TextViewUtils.setText(getActivity(), ErrorMessages.osTypeName(callbacks.getTemplate().getTemplateType()), R.id.accountNameTextView);
        }


        // license

        ArrayList<LicenseItem> licenses = new ArrayList<LicenseItem>();
        // Adds one row per default license parameter, with a quantity derived from the server's
        // CPU and RAM counts. Without a template there are none.
        for ( ProductConfig.LicenseParameter param: callbacks.getTemplate()==null ? new ArrayList<ProductConfig.LicenseParameter>() : callbacks.getTemplate().getTemplateLicenses() ) {
            // compute quantity
            int quantity = ACUtils.computeRoundedQuantity(param, callbacks.getServer().getCpuCount(), callbacks.getServer().getRamCount());

            licenses.add(new LicenseItem(param.getDescription(), quantity));
        }

        // The adapter is created on the first call and reused on later ones, where its items are
        // replaced and it is notified, so repeated calls refresh the same list.
        if ( licenses.size()>0 ) {
            ViewUtils.setViewVisible(getActivity(), R.id.pricingLicensesConsumption);

            licensesAdapter = (LicensesAdapter) licensesList.getAdapter();
            if (licensesAdapter == null) {
                licensesAdapter = new LicensesAdapter(getActivity(), licenses);
                licensesList.setAdapter(licensesAdapter);
            } else {
                licensesAdapter.setItems(licenses);
                licensesAdapter.notifyDataSetChanged();
            }
        } else {
            // With no licences the section is hidden; an existing adapter keeps its old items but
            // is not visible.
            ViewUtils.hideView(getActivity(), R.id.pricingLicensesConsumption);
        }

        updateCost();

        // This only disables Next when the fields are not confirmed; enabling Next is left to the
        // password watchers.
        if ( !isPasswordConfirmed() ) {
            callbacks.disableNext();
        }
    }

    /**
     * Sums an hourly price over the host's billing items and shows it per hour and per month,
     * using 720 hours per month (30 × 24) in both directions. A null item list leaves both cost
     * views unchanged.
     */
    public void updateCost(){
        if ( callbacks==null ) {
            return;
        }

        ArrayList<BillingItem> resources = callbacks.getResourceItems();
        if ( resources==null ) {
            return;
        }

        int templateProductId= callbacks.getServer().getTemplateProductId();
        AppConstants.HypervisorType hypervisor = callbacks.getServer().getHypervisorType();
        double hourly = 0;
        for ( BillingItem res : resources ) {
            // The template's own product counts as a monthly price for one unit, whatever its
            // billing type, and is checked before the resource-type branches.
            if ( res.getProductId() == templateProductId ) {
                hourly += res.getValue() / 720.0;
            } else if ( res.getResourceType()==AppConstants.ResourceType.Ram && res.getHypervisorType()==hypervisor ) {
                hourly += calculateCost(res, callbacks.getServer().getRamCount());
            } else if ( res.getResourceType()==AppConstants.ResourceType.Cpu && res.getHypervisorType()==hypervisor ) {
                hourly += calculateCost(res, callbacks.getServer().getCpuCount());
            } else if ( res.getResourceType()==AppConstants.ResourceType.HD && res.getHypervisorType()==hypervisor ) {
                Integer hdCount = callbacks.getServer().getHdCounts().get(AppConstants.ResourceType.HD);
                if ( hdCount!=null ) {
                    hourly += calculateCost(res, hdCount);
                }
            } else if ( res.getResourceType()==AppConstants.ResourceType.HD1 && res.getHypervisorType()==hypervisor ) {
                Integer hdCount = callbacks.getServer().getHdCounts().get(AppConstants.ResourceType.HD1);
                if ( hdCount!=null ) {
                    hourly += calculateCost(res, hdCount);
                }
            } else if ( res.getResourceType()==AppConstants.ResourceType.HD2 && res.getHypervisorType()==hypervisor ) {
                Integer hdCount = callbacks.getServer().getHdCounts().get(AppConstants.ResourceType.HD2);
                if ( hdCount!=null ) {
                    hourly += calculateCost(res, hdCount);
                }
            } else if ( res.getResourceType()==AppConstants.ResourceType.HD3 && res.getHypervisorType()==hypervisor ) {
                Integer hdCount = callbacks.getServer().getHdCounts().get(AppConstants.ResourceType.HD3);
                if ( hdCount!=null ) {
                    hourly += calculateCost(res, hdCount);
                }
            }

            // Licences are checked for every billing item, including items already matched above.
            // When a licence's product id matches the item, the item's cost times the licence
            // quantity, computed from CPU and RAM, is added.
            for(ProductConfig.LicenseParameter param : callbacks.getTemplate()==null ? new ArrayList<ProductConfig.LicenseParameter>() : callbacks.getTemplate().getTemplateLicenses()){
                if(param.getProductId() == res.getProductId()){
                    int quantity = ACUtils.computeRoundedQuantity(param, callbacks.getServer().getCpuCount(), callbacks.getServer().getRamCount());
                    hourly+= calculateCost(res, quantity);
                }
            }
        }

        // An hourly total of 0.04 gives 28.8 per month; the monthly value is shown with 2 digits
        // and the hourly one with 3.
        TextViewUtils.setText(getActivity(), StringUtils.formatNumberWithDigits( hourly*720.0, 2, true), R.id.monthlyCostTextView);
        TextViewUtils.setText(getActivity(), StringUtils.formatNumberWithDigits(hourly,3,true), R.id.hourlyCostTextView);
    }

    /**
     * Converts one item's price into an hourly cost for the given quantity. Monthly and
     * CalendarMonth prices are divided by 720 and Hourly prices are used as they are; any other
     * billing type adds 0. For example, a Monthly value of 7.2 with quantity 2 gives 0.02 per
     * hour.
     */
    private double calculateCost(BillingItem item, int quantity) {
        double hourly = 0;
        switch ( item.getBillingType() ) {
            case Monthly:
            case CalendarMonth:
                hourly += (item.getValue()/720.0) * quantity;
                break;
            case Hourly:
                hourly += item.getValue() * quantity;
                break;
        }

        return hourly;
    }

    public void hidePasswordContainer(){
        // The container is found through the activity, so the fragment's view must already be
        // attached.
        ViewUtils.hideView(getActivity(), R.id.passwordContainer);
    }

    /**
     * Disables the two password fields while the server is being created.
     */
    public void disableControls(){
        // Requires onCreateView to have run, since both fields are null before that.
        passwordField.setEnabled(false);
        passwordRepeatField.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity and this fragment's view exist, which updateSummary needs for its
        // activity-based lookups and for licensesList.
        updateSummary();
    }

    /**
     * True only when both fields return text, the first matches the pattern and the two are equal.
     * Any exception, such as fields not yet assigned, counts as unconfirmed.
     */
    private boolean isPasswordConfirmed() {
        try {
            if ( passwordField.getText()==null ) {
                return false;
            }
            if ( passwordRepeatField.getText()==null ) {
                return false;
            }

            return passwordPattern.matcher(passwordField.getText().toString()).matches()
                && passwordField.getText().toString().equals(passwordRepeatField.getText().toString());
        } catch ( Exception e ) {
            return false;
        }
    }
}
