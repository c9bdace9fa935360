/*
 * Runs the first step of a cloud server wizard: a name field checked against the server name
 * pattern and, when creating, a cascade of hypervisor, operating system and template spinners. The
 * hosting activity, reached through ServerHost, owns the server being edited, the catalog and any
 * preselected template. The fragment writes the name and the chosen template into that server and
 * turns the host's Next button on or off. The mode arrives through the fragment arguments and is
 * read back in onCreate. refreshViews fills the first spinner, each selection callback fills the
 * next one, and selectedOffering steers the first pass back to the stored choice.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ProductConfigList;
import it.aruba.cloud.model.ServerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.mivaza.microutils.spinner.NamedItem;
import org.mivaza.microutils.util.ViewUtils;

public class CloudServerNameFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Sets what the screen shows: CreateMode offers three hypervisors, CreateSmartMode fixes the
     * hypervisor to VMWareSmart and hides its spinner, and EditNameMode shows the name with a
     * rename message.
     */
    public enum CloudServerMode {
        CreateMode,
        CreateSmartMode,
        EditNameMode
    };

    /**
     * Null after the no-argument constructor until onCreate reads it back from the arguments.
     */
    private CloudServerMode mode;
    private EditText nameEditText;
    private Pattern namePattern;
    /**
     * Null when the activity does not implement ServerHost; each use below checks for that.
     */
    private ServerHost listener = null;
    /**
     * Template reported by the host, kept only until the first template selection so the cascade
     * restores it once; null means later selections are fresh choices.
     */
    private ProductConfig selectedOffering = null;

    private TextWatcher nameWatcher = new TextWatcher()
    {
        // Longest text seen so far, so the empty-name error appears only after the user typed at
        // least one character and then erased it, not on a field that started empty.
        private int maxLength = 0;

        // A matching text is copied into the host's server and re-enables Next; a failing one is
        // either flagged as empty or rolled back to the stored name. Example: the stored name is
        // "web1" and the user adds a character the pattern refuses, so the text is replaced by
        // "web1"; replace fires this watcher again, which then sees the stored name.
        public void afterTextChanged(Editable s) {
            // get max length
            maxLength = Math.max(s.length(), maxLength);
            // check pattern compliance
            if (namePattern.matcher(s).matches()) {
                // remove old errors
                nameEditText.setError(null);
                if (listener != null) {
                    listener.getServer().setName(s.toString());
                    listener.enableNext();
                }
            }
            else {
                // reset to previous value
                String name = "";
                // Without a host the rollback target is the empty string.
                if (listener != null) {
                    name = listener.getServer().getName();
                }
                // Only an emptied field gets the error and blocks Next; any other failing text is
                // reverted instead of being shown with an error.
                if (this.maxLength >= 1 && s.length() < 1) {
                    nameEditText.setError(getString(R.string.create_server_name_empty));
                    if (listener != null) listener.disableNext();
                }
                // A stored name that itself breaks the pattern is put back once, not again and
                // again from this watcher.
                else if (!s.toString().equals(name)) s.replace(0, s.length(), name);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) { }
    };

    /**
     * For the framework, which recreates the fragment with its arguments.
     */
    public CloudServerNameFragment() {
        super();
        // Server names are checked against the application's server name pattern, both when typing
        // and when refreshing.
        this.namePattern = Pattern.compile(AppConstants.getServerNamePattern());
    }

    /**
     * Stores the mode in the arguments as well, because a recreated fragment comes through the
     * no-argument constructor and only the arguments carry over; onCreate reads it back under the
     * same "mode" key.
     */
    public CloudServerNameFragment(CloudServerMode mode) {
        this();
        this.mode = mode;
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mode stays null, which refreshViews treats like a creation mode for
        // the catalog check but fills no spinners for.
        if (getArguments() != null) {
            mode = (CloudServerMode) getArguments().getSerializable("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // One layout serves all modes; the branches below hide what a mode does not use.
        View view = inflater.inflate(R.layout.fragment_ac_manage_intro, container, false);

        if (this.mode == CloudServerMode.EditNameMode) {
            // Show rename message
            ViewUtils.setViewVisible(view, R.id.renameMessageBox);
            // Hide creation fields
            ViewUtils.hideView(view, R.id.templateBox);
        }
        if (this.mode == CloudServerMode.CreateSmartMode) {
            ViewUtils.hideView(view, R.id.hypervisorSpinner);
            ViewUtils.hideView(view, R.id.hypervisorTitleTextView);
        }

        nameEditText = (EditText) view.findViewById(R.id.cloudserverNameEditText);
        // The watcher is attached before refreshViews sets the stored name, so that setText is
        // validated and written back as well.
        nameEditText.addTextChangedListener(nameWatcher);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check if activity implements the listener interface
        try {
            // A failed cast is not treated as an error: the fragment then runs without a host and
            // refreshViews keeps every field disabled.
            this.listener = (ServerHost) activity;
        }
        catch (ClassCastException ex) {
            this.listener = null;
        }
    }

    /**
     * Called from onActivityCreated and public so it can be run again once the host has its data.
     * Until then every input stays disabled; in EditNameMode only the host is needed, not the
     * catalog.
     */
    public void refreshViews()
    {
        // check if activity is ready
        if (this.listener==null || (
                mode!=CloudServerMode.EditNameMode &&
                        listener.getCatalog()==null)) {
            // disable all
            ViewUtils.disableView(this.getActivity(), R.id.cloudserverNameEditText);
            ViewUtils.disableView(this.getActivity(), R.id.hypervisorSpinner);
            ViewUtils.disableView(this.getActivity(), R.id.osSpinner);
            ViewUtils.disableView(this.getActivity(), R.id.templateSpinner);
            return;
        }
        // refresh name
        nameEditText.setText(listener.getServer().getName());
        // setText above already ran the watcher; this check also keeps Next disabled when the
        // stored name itself fails the pattern.
        if (!namePattern.matcher(nameEditText.getText()).matches()) {
            listener.disableNext();
        }
        // fill spinners
        if (mode==CloudServerMode.CreateMode || mode==CloudServerMode.CreateSmartMode) {
            AppConstants.HypervisorType hypervisor;
            List<String> hypervisors = new ArrayList<>();
            if (mode==CloudServerMode.CreateMode) {
                hypervisors.add(ErrorMessages.hypervisorTypeName(AppConstants.HypervisorType.HyperV));
                hypervisors.add(ErrorMessages.hypervisorTypeName(AppConstants.HypervisorType.VMWare));
                // CreateMode lists HyperV, VMWare and HyperVLowPriority in that order;
                // CreateSmartMode lists only VMWareSmart, in a spinner that onCreateView hid.
                hypervisor = AppConstants.HypervisorType.HyperVLowPriority;
            }
            else {
                hypervisor = AppConstants.HypervisorType.VMWareSmart;
            }
            hypervisors.add(ErrorMessages.hypervisorTypeName(hypervisor));

            // Passing this as listener makes the spinner's selection call onItemSelected, which
            // starts the cascade that fills the OS spinner.
            ViewUtils.setSpinnerItems(
                    this.getActivity(),
                    hypervisors.toArray(new String[0]),
                    R.id.hypervisorSpinner, this);
            // reselect offering if already selected
            selectedOffering = listener.getTemplate();
            // The hypervisor of the template the host reports is selected, so the later steps of
            // the cascade can restore the rest of that template.
            if (selectedOffering != null) {
                String selectedHypervisor = ErrorMessages.hypervisorTypeName(selectedOffering.getHypervisorType());
                ViewUtils.selectSpinnerItem(this.getActivity(), selectedHypervisor, R.id.hypervisorSpinner);
            }
            // enable selectable fields
            ViewUtils.enableView(this.getActivity(), R.id.hypervisorSpinner);
            // OS and template stay disabled until the cascade reaches the OS branch, which enables
            // all three.
            ViewUtils.disableView(this.getActivity(), R.id.osSpinner);
            ViewUtils.disableView(this.getActivity(), R.id.templateSpinner);
            // if smart mode: fill other spinners
            if (mode==CloudServerMode.CreateSmartMode) {
                // The hypervisor spinner is hidden in smart mode, so the OS spinner is filled here
                // straight from the VMWareSmart part of the catalog instead of through the
                // hypervisor callback.
                ProductConfigList productList = listener.getCatalog().filterByHypervisor(AppConstants.HypervisorType.VMWareSmart);
                // get list of possible operating systems
                List<String> operatingSystems = new ArrayList<>();
                for (AppConstants.OsType templateType : productList.getTemplateTypes()) {
                    operatingSystems.add(ErrorMessages.osTypeName(templateType));
                }
                ViewUtils.setSpinnerItems(
                        this.getActivity(),
                        operatingSystems.toArray(new String[0]),
                        R.id.osSpinner, this);
                if (selectedOffering != null) {
                    AppConstants.OsType osType = selectedOffering.getTemplateType();
                    String selectedOs = ErrorMessages.osTypeName(osType);
                    ViewUtils.selectSpinnerItem(this.getActivity(), selectedOs, R.id.osSpinner);
                }
                else {
                    // Without a stored template the first OS is chosen, so the cascade can go on
                    // to fill the template spinner.
                    Spinner spinner = (Spinner) this.getActivity().findViewById(R.id.osSpinner);
                    spinner.setSelection(0);
                }
            }
        }
        // enable name text box
        ViewUtils.enableView(this.getActivity(), R.id.cloudserverNameEditText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The activity's views exist by now, which refreshViews needs because it looks the
        // spinners up through getActivity().
        super.onActivityCreated(savedInstanceState);
        // refresh views
        this.refreshViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id)
    {
        // check if activity is ready
        if (this.listener==null ||
                listener.getCatalog()==null) {
            // Unlike refreshViews, this callback needs the catalog in every mode.
            return;
        }
        // check edit name
        if (mode == CloudServerMode.EditNameMode) {
            // The spinners are not filled in rename mode, so there is no cascade to run.
            return;
        }
        // populate next spinner
        try {
            int spinnerId = parent.getId();
            switch (spinnerId) {
                case R.id.hypervisorSpinner:
                    // The spinner holds display names, so the selection is parsed back into a
                    // hypervisor type before filtering the catalog.
                    AppConstants.HypervisorType hypervisor =
                            ErrorMessages.parseHypervisorType((String)parent.getSelectedItem());
                    ProductConfigList products = listener.getCatalog().filterByHypervisor(hypervisor);
                    // fill OS spinner
                    List<String> operatingSystems = new ArrayList<>();
                    for (AppConstants.OsType templateType : products.getTemplateTypes()) {
                        operatingSystems.add(ErrorMessages.osTypeName(templateType));
                    }
                    ViewUtils.setSpinnerItems(this.getActivity(), operatingSystems.toArray(new String[0]), R.id.osSpinner, this);
                    // restore operating system spinner
                    if (selectedOffering != null) {
                        // Selecting the stored template's OS fires the OS spinner's own callback,
                        // which fills the template list.
                        AppConstants.OsType os = selectedOffering.getTemplateType();
                        final String selectedOs = ErrorMessages.osTypeName(os);
                        ViewUtils.selectSpinnerItem(this.getActivity(), selectedOs, R.id.osSpinner);
                    }
                    else {
                        Spinner spinner = (Spinner) this.getActivity().findViewById(R.id.osSpinner);
                        spinner.setSelection(0);
                    }
                    break;
                case R.id.osSpinner:
                    // get hypervisor
                    AppConstants.HypervisorType hypervisor2;
                    // Smart mode fixes the hypervisor instead of reading the hidden spinner.
                    if (mode==CloudServerMode.CreateSmartMode) {
                        hypervisor2 = AppConstants.HypervisorType.VMWareSmart;
                    }
                    else {
                        hypervisor2 = ErrorMessages.parseHypervisorType(
                                (String) ViewUtils.getSelectedItem(this.getActivity(), R.id.hypervisorSpinner));
                    }
                    // get operating system
                    AppConstants.OsType os = ErrorMessages.parseOsType((String)parent.getSelectedItem());
                    // fill VM template/offering spinner
                    products = listener.getCatalog().filterByHypervisorAndTemplate(hypervisor2, os);
                    // Each entry pairs a product config id with its description; the template
                    // branch treats the selected row id as this config id.
                    List<NamedItem> items = new ArrayList<>();
                    for (ProductConfig item : products) {
                        items.add(new NamedItem(item.getConfigId(), item.getDescription()));
                    }
                    // enable all spinners
                    ViewUtils.enableView(this.getActivity(), R.id.hypervisorSpinner);
                    ViewUtils.enableView(this.getActivity(), R.id.osSpinner);
                    ViewUtils.enableView(this.getActivity(), R.id.templateSpinner);
                    // set items
                    ViewUtils.setSpinnerPairs(
                            this.getActivity(), items.toArray(new NamedItem[0]),
                            R.id.templateSpinner, this);
                    // disable spinner when there is nothing to choose
                    if (items.size()<2) {
                        // With zero or one template there is nothing to choose, so the spinner is
                        // disabled; one matching config, for example, gives one item that stays
                        // shown but fixed.
                        Spinner spinner = (Spinner) this.getActivity().findViewById(R.id.templateSpinner);
                        spinner.setEnabled(false);
                    }
                    // restore offering spinner
                    if (selectedOffering != null) {
                        // Selects the stored template by its config id.
                        long idx = selectedOffering.getConfigId();
                        ViewUtils.selectSpinnerItemById(
                                this.getActivity(),
                                idx,
                                R.id.templateSpinner);
                    }
                    else {
                        Spinner spinner = (Spinner) this.getActivity().findViewById(R.id.templateSpinner);
                        spinner.setSelection(0);
                    }
                    break;
                case R.id.templateSpinner:
                    // get hypervisor
                    AppConstants.HypervisorType hypervisor2b;
                    if (mode==CloudServerMode.CreateSmartMode) {
                        hypervisor2b = AppConstants.HypervisorType.VMWareSmart;
                    }
                    else {
                        hypervisor2b = ErrorMessages.parseHypervisorType(
                                (String) ViewUtils.getSelectedItem(this.getActivity(), R.id.hypervisorSpinner));
                    }
                    // store selection in server
                    ServerDetails server = listener.getServer();
                    // Selecting a template commits hypervisor, template id and description to the
                    // host's server; no other branch writes the choice.
                    server.setHypervisorType(hypervisor2b);
                    server.setTemplateId((int)id);
                    server.setTemplateDescription(parent.getSelectedItem().toString());
                    // get product id
                    ProductConfigList products2 = ACSession.getInstance().
                            getServiceInfo().
                            filterByHypervisorAndTemplate(
                                hypervisor2b,
                                ErrorMessages.parseOsType((String)ViewUtils.getSelectedItem(this.getActivity(), R.id.osSpinner)));
                    // select product definition
                    ProductConfig product = products2.findById((int) id);
                    // The product id comes from the session's service info, not the host's
                    // catalog, filtered by the same hypervisor and the OS spinner's current text;
                    // a null from findById would throw here and land in the catch below.
                    server.setTemplateProductId(product.getProductId());
                    // reset resource allocation
                    if (selectedOffering==null) {
                        // Only a fresh choice clears CPU, RAM and the four disk entries, so a
                        // restored template keeps the resources the server already holds.
                        server.setCpuCount(0);
                        server.setRamCount(0);
                        server.getHdCounts().put(AppConstants.ResourceType.HD,null);
                        server.getHdCounts().put(AppConstants.ResourceType.HD1, null);
                        server.getHdCounts().put(AppConstants.ResourceType.HD2, null);
                        server.getHdCounts().put(AppConstants.ResourceType.HD3, null);
                    }
                    // Clearing here limits the restore to the first pass of the cascade;
                    // afterwards a changed hypervisor or OS falls back to the first entry.
                    selectedOffering = null;
                    break;
            }
        }
        catch(Exception ex) {
            // Any exception in the cascade, such as a spinner text that fails to parse, empties
            // all three spinners; the name field is left as it is.
            ViewUtils.setSpinnerItems(this.getActivity(), new String[0], R.id.hypervisorSpinner);
            ViewUtils.setSpinnerItems(this.getActivity(), new String[0], R.id.osSpinner);
            ViewUtils.setSpinnerItems(this.getActivity(), new String[0], R.id.templateSpinner);

            // Disabled as well, so the user cannot pick from the emptied lists until refreshViews
            // runs again.
            ViewUtils.disableView(this.getActivity(), R.id.hypervisorSpinner);
            ViewUtils.disableView(this.getActivity(), R.id.osSpinner);
            ViewUtils.disableView(this.getActivity(), R.id.templateSpinner);
        }
    }

    /**
     * Nothing to do: the server keeps the last choice committed by the template branch.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
