/*
 * Downloads the GetHypervisors list for the logged-in session on a background thread and flattens
 * it into a ProductConfigList of server templates. Each hypervisor's Templates entries become
 * ProductConfig items carrying resource bounds, license parameters and compatible package ids.
 * Templates are skipped when the hypervisor or OS type is unknown, or when their ownership type is
 * not 1. doInBackground calls fetchHypervisors and, if the session has expired, logs in again
 * synchronously and retries once. onPostExecute then passes either the list or the shared
 * resultCode to the listener.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ProductConfigList;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class HypervisorListTask extends AsyncTask<Void, Void, ProductConfigList> {

    /**
     * Failure code handed to the listener. It is set from the server's ResultCode when Success is
     * false, or from the session's sync result when re-login fails. It stays 0 for URL, network or
     * parse failures that never read a code.
     */
    private int resultCode = 0;

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected ProductConfigList doInBackground(Void... params) {
        if (isCancelled()) return null;

        ProductConfigList products = fetchHypervisors();

        if (products != null) {
            return products;
        } else {
            if (isCancelled()) return null;

            // result code 2: log in again and retry once
            if (getResultCode() != AppConstants.getSessionExpiredCode()) {
                return null;
            }
            else {
                // syncLogin blocks on this background thread. Only one retry is made and its
                // result is returned as is. If the retry also fails before reading a ResultCode,
                // resultCode still holds the session-expired code from the first call.
                if (ACSession.getInstance().syncLogin()) {
                    if (isCancelled()) return null;

                    products = fetchHypervisors();
                    return products;
                } else {
                    // A failed login replaces the session-expired code with the login's own
                    // result, so the listener reports why re-authentication failed.
                    resultCode = ACSession.getInstance().getSyncResult();
                    return null;
                }
            }
        }
    }

    /**
     * Read only in deliverResult on the UI thread; it must be set before the task finishes, or the
     * result is dropped silently.
     */
    private HypervisorListListener listener = null;

    public interface HypervisorListListener {
        void onHypervisorsLoaded(ProductConfigList items);
        void onHypervisorsError(int resultCode);
    }

    public void setListener(HypervisorListListener l) {
        listener = l;
    }

    /**
     * AsyncTask calls this on the UI thread only for a task that was not cancelled, so a cancelled
     * load notifies no one.
     */
    @Override
    protected void onPostExecute(ProductConfigList products) {
        deliverResult(products);
    }

    /**
     * Null means failure of any kind and reports resultCode. A non-null list, even an empty one,
     * counts as success.
     */
    protected void deliverResult(ProductConfigList products) {
        if (listener == null) return;

        if (products == null) {
            listener.onHypervisorsError(resultCode);
        } else {
            listener.onHypervisorsLoaded(products);
        }
    }

    /**
     * Does blocking network I/O on the calling thread, so it belongs in doInBackground. It returns
     * null on any failure, and an empty list when no template passes the filters.
     */
    public ProductConfigList fetchHypervisors() {
        URL requestUrl;
        try {

            // Host, username and token are URL-encoded so characters such as spaces or slashes
            // cannot break the path segments. An encoding or malformed-URL error returns null
            // without setting resultCode.
            String encodedUrl = "https://" +                   URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" +
                    AppConstants.getWsEndUserPath() + "/jsonp/GetHypervisors/call/" +
                    URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8");

            requestUrl = new URL(encodedUrl);

        } catch (Exception e) {
            return null;
        }

        ProductConfigList products = new ProductConfigList();

        // Cancellation is checked on both sides of the blocking download, so a task cancelled
        // meanwhile skips parsing.
        if (isCancelled()) return null;

        String callbackSource = ACUtils.extractText(NetUtils.downloadJson(requestUrl));

        if (isCancelled()) return null;

        JSONObject jsonResponse;
        try {
            // Any tokenizer error is caught here and yields null, including a top-level array that
            // fails the cast to JSONObject.
            jsonResponse = (JSONObject) new JSONTokener(callbackSource).nextValue();
        } catch (Exception e) {
            Logger.error("[ACServerTemplateListAsyncTask] Invalid Json response: " + e.toString());
            return null;
        }
        if (jsonResponse == null) return null;

        // From here on, a missing key or wrong type makes org.json throw JSONException. The catch
        // at the end turns that into null and discards every item already built.
        try {
            boolean success = jsonResponse.getBoolean("Success");

            if (!success) {
                resultCode = jsonResponse.getInt("ResultCode");
                Logger.error("[ACServerTemplateListAsyncTask] The 'Success' field is not true. Error code:", resultCode);
                return null;
            }

            JSONArray valuesArray = jsonResponse.getJSONArray("Value");

            if (valuesArray == null) {
                Logger.error("[ACServerTemplateListAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACServerTemplateListAsyncTask] Has received " + valuesArray.length() + " items");

            for (int i = 0, l = valuesArray.length(); i < l; ++i) {

                if (isCancelled()) return null;

                JSONObject aValue = valuesArray.getJSONObject(i);

                if (aValue == null) return null;

                AppConstants.HypervisorType hypervisorType = AppConstants.HypervisorType.fromValue(aValue.getInt("HypervisorType"));

                // Hypervisors that fromValue maps to UnknownType are skipped together with all
                // their templates.
                if (hypervisorType == AppConstants.HypervisorType.UnknownType) continue;

                JSONArray configArray = aValue.getJSONArray("Templates");
                if (configArray == null) {
                    throw new JSONException("[ACServerTemplateListAsyncTask] Invalid JSON response content");
                }

                for (int j = 0, ll = configArray.length(); j < ll; ++j) {

                    if (isCancelled()) return null;

                    JSONObject aConfig = configArray.getJSONObject(j);

                    if (aConfig == null) return null;

                    int ownershipType = aConfig.getInt("TemplateOwnershipType");

                    // Only ownership type 1 is kept. For example, an entry with 2 is skipped
                    // before its other fields are read, so those keys may be absent without
                    // failing the parse.
                    if (ownershipType != 1) continue;

                    AppConstants.OsType osType = AppConstants.OsType.fromValue(aConfig.getInt("TemplateType"));

                    // Templates whose TemplateType maps to an unknown OS are dropped, but their
                    // hypervisor's other templates are still read.
                    if (osType == AppConstants.OsType.UnknownType) continue;

                    ProductConfig aLocalConfig = new ProductConfig();

                    aLocalConfig.setConfigId(aConfig.getInt("Id"));
                    aLocalConfig.setProductId(aConfig.getInt("ProductId"));
                    aLocalConfig.setDescription(aConfig.getString("Description"));
                    aLocalConfig.setEnabled(aConfig.getBoolean("Enabled"));
                    aLocalConfig.setHypervisorType(hypervisorType);
                    aLocalConfig.setTemplateType(osType);

                    // This array is required: a missing key throws and aborts the whole fetch.
                    // Each package id is passed to insertOrderValue in response order.
                    JSONArray compatibleValues = aConfig.getJSONArray("CompatiblePreConfiguredPackages");
                    for (int l2 = 0; l2 < compatibleValues.length(); ++l2) {
                        aLocalConfig.insertOrderValue(compatibleValues.getInt(l2));
                    }

                    JSONArray resourceBoundsArray = aConfig.getJSONArray("ResourceBounds");
                    if (resourceBoundsArray == null) {
                        throw new JSONException("[ACServerTemplateListAsyncTask] Invalid JSON response content");
                    }

                    // Each ResourceBounds entry adds one bounds object with type, default, min and
                    // max, appended in response order.
                    for (int k = 0, ll2 = resourceBoundsArray.length(); k < ll2; ++k) {

                        JSONObject aResourceBounds = resourceBoundsArray.getJSONObject(k);

                        if (aResourceBounds == null) return null;

                        ProductConfig.ResourceBounds bounds = new ProductConfig.ResourceBounds();

                        bounds.setType(AppConstants.ResourceType.fromValue(aResourceBounds.getInt("ResourceType")));
                        bounds.setDefaultValue(aResourceBounds.getInt("Default"));
                        bounds.setMinValue(aResourceBounds.getInt("Min"));
                        bounds.setMaxValue(aResourceBounds.getInt("Max"));

                        aLocalConfig.getResourceBounds().add(bounds);
                    }

                    JSONArray licensesArray = aConfig.getJSONArray("TemplateLicenses");
                    if (resourceBoundsArray == null) {
                        throw new JSONException("[ACServerTemplateListAsyncTask] Invalid JSON response content");
                    }

                    // Each TemplateLicenses entry becomes one LicenseParameter, and all eight keys
                    // must be present or the whole fetch fails.
                    for (int k = 0; k < licensesArray.length(); ++k) {

                        JSONObject aLicense = licensesArray.getJSONObject(k);

                        if (aLicense == null) return null;

                        ProductConfig.LicenseParameter parameter = new ProductConfig.LicenseParameter();

                        parameter.setDefaultValue(aLicense.getInt("DefaultValue"));
                        parameter.setDescription(aLicense.getString("Description"));
                        parameter.setPersistent(aLicense.getBoolean("IsPersistent"));
                        parameter.setLicenseMode(AppConstants.ScalingMode.fromValue(aLicense.getInt("LicenseMode")));
                        parameter.setMinValue(aLicense.getInt("MinValue"));
                        parameter.setProductId(aLicense.getInt("ProductID"));
                        parameter.setTemplateLicenseId(aLicense.getInt("TemplateLicenseID"));
                        parameter.setUnit(aLicense.getInt("Unit"));

                        aLocalConfig.getTemplateLicenses().add(parameter);
                    }

                    // Each kept template is one flat list entry tagged with its hypervisor type,
                    // so templates of different hypervisors sit side by side in response order.
                    products.add(aLocalConfig);
                }
            }

            return products;

        } catch (Exception e) {
            Logger.error("[ACServerTemplateListAsyncTask] Invalid JSON format: " + e.toString());
        }

        return null;
    }
}
