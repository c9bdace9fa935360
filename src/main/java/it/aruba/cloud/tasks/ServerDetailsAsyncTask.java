/*
 * Fetches the full details of one server from the end-user web service and builds a ServerDetails
 * from the nested response. It reads identity and status, an optional easy-cloud package, the OS
 * template, active jobs, the first snapshot's dates, CPU and RAM, disks, network adapters and
 * optional licenses. doInBackground passes two Integers to fetchWithRetry, which calls
 * fetchServerDetails and, on a session-expired code, performs one synchronous login through
 * ACSession and a second fetch. Parsing is all-or-nothing: a missing required field, a malformed
 * element or a failed helper parse makes the method return null, and cancellation is checked
 * around the download and inside the adapter and license loops. The result or resultCode reaches
 * the Listener through onPostExecute and deliverResult, unless cancelAndDetach has removed it.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.CloudPackage;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;

import org.mivaza.microutils.util.JsonDates;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerDetailsAsyncTask extends AsyncTask {

    /**
     * Gets one callback per delivered run; the error code is 0 when the failure was local, such as
     * a malformed response, because only the server's ResultCode or a failed login set resultCode
     * after the reset in fetchServerDetails.
     */
    public interface Listener {
        void onServerDetailsLoaded(ServerDetails serverDetails);

        void onServerDetailsError(int errorCode);
    }

    /**
     * Shared between the two fetch steps: fetchServerDetails writes the server's ResultCode, and
     * fetchWithRetry compares it with the session-expired code and may overwrite it with the login
     * result.
     */
    private int resultCode = 0;
    private Listener listener = null;

    public int getResultCode() {
        return resultCode;
    }

    /**
     * serverId selects the server; easyCloudPackageType is compared with the VMWareSmart
     * hypervisor value to decide whether the billing id and easy-cloud package are read at all.
     * Blocks on the download and returns null on every failure or cancellation.
     */
    public ServerDetails fetchServerDetails(int serverId, int easyCloudPackageType) {
        // A code from an earlier request (such as the 2 before a retry) does not carry over
        resultCode = 0;
        // Build the HTTP request
        URL url;
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));
            urlBuilder.append("/");
            urlBuilder.append(AppConstants.getWsEndUserPath());
            urlBuilder.append("/jsonp/GetServerDetails/WelreZa.Response.serverlist.call/");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8"));
            urlBuilder.append("/");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
            urlBuilder.append("/");
            // The id is turned into text and encoded like the other segments; digits and a leading
            // minus sign pass through URLEncoder unchanged, so 42 stays 42.
            urlBuilder.append(URLEncoder.encode(String.valueOf(serverId), "UTF-8"));
            url = new URL(urlBuilder.toString());
        } catch (Exception ex) {
            // Any exception while building the URL returns before any network call, leaving
            // resultCode at 0.
            return null; // Cancel the whole operation
        }

        ServerDetails serverDetails = new ServerDetails();
        String jsonString;
        JSONObject jsonObject;
        if (isCancelled()) return null;
        // Cancellation is checked both before and after this blocking download, so a cancel issued
        // during it is noticed before any parsing starts.
        jsonString = ACUtils.extractText(NetUtils.downloadJson(url));

        // Check the results
        if (isCancelled()) return null;
        try {
            // The cast fails if the top-level value is not an object, and that ClassCastException
            // is caught like a parse error.
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (Exception ex) {
            Logger.error("[ACCloudServerDetailsAsyncTask] Invalid Json response: " + ex);
            return null; // Cancel the whole task
        }

        if (jsonObject == null) return null; // Cancel the whole operation
        try {
            // If the list is fetched without any errors
            if (jsonObject.getBoolean("Success") == true) {
                // getJSONObject throws when Value is absent or not an object; the outer catch then
                // logs and the method returns null.
                JSONObject object = jsonObject.getJSONObject("Value");
                if(object == null) {
                    Logger.error("[ACCloudServerDetailsAsyncTask] There's no 'Value' field");
                    return null; // Cancel the whole operation
                } else {
                    Logger.debug("[ACCloudServerDetailsAsyncTask] Has received the object");
                }

                // Parse the object
                serverDetails.setId(object.getInt("ServerId"));
                serverDetails.setName(object.getString("Name"));
                // fromValue maps the numeric status and hypervisor codes onto the AppConstants
                // enums; Name, ServerStatus, HypervisorType and ControlToolInstalled are all
                // required.
                serverDetails.setServerStatus(AppConstants.ServerStatus.fromValue(object.getInt("ServerStatus")));
                serverDetails.setHypervisorType(AppConstants.HypervisorType.fromValue(object.getInt("HypervisorType")));
                serverDetails.setControlToolInstalled(object.getBoolean("ControlToolInstalled"));
                // Only when the caller passes the VMWareSmart value are the billing id and package
                // read; for any other value neither setter is called here.
                if (easyCloudPackageType == AppConstants.HypervisorType.VMWareSmart.getValue()) {
                    // isNull is true both for a missing key and for an explicit JSON null, and
                    // either case stores billing id 0 instead of throwing.
                    if (object.isNull("EasyCloudPackageID")) {
                        serverDetails.setBillingId(0);
                    } else {
                        serverDetails.setBillingId(object.getInt("EasyCloudPackageID"));
                    }
                    
                    // The package object is optional, but once present every package field and
                    // each Descriptions entry is required, exactly as in the package list.
                    if(! object.isNull("EasyCloudPackage")) {
                        JSONObject jsonPackage = object.getJSONObject("EasyCloudPackage");
                        CloudPackage cloudPackage = new CloudPackage();
                        cloudPackage.setBillingType(jsonPackage.getInt("BillingType"));
                        cloudPackage.setCpuCount(jsonPackage.getInt("CpuQuantity"));
                        cloudPackage.setHdCount(jsonPackage.getInt("Hdd0Quantity"));
                        cloudPackage.setRamCount(jsonPackage.getInt("RAMQuantity"));
                        cloudPackage.setId(jsonPackage.getInt("ProductID"));
                        cloudPackage.setPackageId(jsonPackage.getInt("PackageID"));
                        cloudPackage.setPrice(jsonPackage.getDouble("Price"));

                        JSONArray jsonDescriptions = jsonPackage.getJSONArray("Descriptions");
                        for(int j = 0, descriptionCount = jsonDescriptions.length(); j < descriptionCount; ++j) {
                            JSONObject temp = jsonDescriptions.getJSONObject(j);
                            if (temp == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                            cloudPackage.addLocalizedText(temp.getString("LanguageDescription"), temp.getString("Text"), temp.getInt("LanguageID"));
                        }
                        
                        serverDetails.setEasyCloudPackage(cloudPackage);
                    }
                }
                
                // The OS template is required, and its Id, Description and ProductId must all be
                // present.
                JSONObject templateObject = object.getJSONObject("OSTemplate");
                if(templateObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                serverDetails.setTemplateId(templateObject.getInt("Id"));
                serverDetails.setTemplateDescription(templateObject.getString("Description"));
                serverDetails.setTemplateProductId(templateObject.getInt("ProductId"));

                // Check the jobs currently running on the server
                JSONArray activeJobsArray = object.getJSONArray("ActiveJobs");
                if(activeJobsArray == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                for(int i = 0, count = activeJobsArray.length(); i < count; ++i) {
                    JSONObject jobObject = activeJobsArray.getJSONObject(i);
                    if(jobObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");

                    // Each active job is keyed by the enum that fromCommand returns for its
                    // OperationName and stores its ResourceValue text; both fields are required.
                    serverDetails.getActiveJobTypes().put(AppConstants.JobCommand.fromCommand(jobObject.getString("OperationName")), jobObject.getString("ResourceValue"));
                }

                // Parse the first snapshot (if it exists)
                JSONArray snapshotsArray = object.getJSONArray("Snapshots");
                if(snapshotsArray == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                // Only element 0 is read, so later snapshots are ignored, and an empty array
                // leaves both snapshot dates unset.
                if(snapshotsArray.length() > 0) {
                    JSONObject snapshotObject = snapshotsArray.getJSONObject(0);
                    if(snapshotObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                    // Both dates are required strings in the first snapshot, converted by
                    // JsonDates.parseJsonDate.
                    serverDetails.setSnapshotCreationDate(JsonDates.parseJsonDate(snapshotObject.getString("CreationDate")));
                    serverDetails.setSnapshotExpirationDate(JsonDates.parseJsonDate(snapshotObject.getString("ExpirationDate")));
                }

                // Parse the allocated resources
                JSONObject cpuQuantityObject = object.getJSONObject("CPUQuantity");
                if(cpuQuantityObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                // Unlike the flat counts in the server list, CPU and RAM arrive here as objects
                // whose Quantity field holds the number.
                serverDetails.setCpuCount(cpuQuantityObject.getInt("Quantity"));

                JSONObject ramQuantityObject = object.getJSONObject("RAMQuantity");
                if(ramQuantityObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                serverDetails.setRamCount(ramQuantityObject.getInt("Quantity"));

                // Parse the HD configuration
                JSONArray disksArray = object.getJSONArray("VirtualDisks");
                if(disksArray == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                for(int i = 0, count = disksArray.length(); i < count; ++i) {
                    JSONObject diskObject = disksArray.getJSONObject(i);
                    if(diskObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                    // Each disk contributes its Size under the enum for its ResourceType code;
                    // ResourceType and Size are required on every disk.
                    serverDetails.getHdCounts().put(AppConstants.ResourceType.fromValue(diskObject.getInt("ResourceType")), diskObject.getInt("Size"));
                }

                // Parse the Ethernet configuration
                JSONArray adaptersArray = object.getJSONArray("NetworkAdapters");
                if(adaptersArray == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                // More adapters than the server supports means an invalid response
                if(adaptersArray.length() > serverDetails.getMaxEthernetInterfaces()) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                // Adapters are appended to the Ethernet configuration in response order; the
                // cancellation check inside the loop returns null mid-parse without recording a
                // code.
                for(int i = 0, count = adaptersArray.length();
                    i < count; ++i) {
                    // Check if we can continue
                    if (isCancelled()) return null;

                    JSONObject adapterObject = adaptersArray.getJSONObject(i);
                    if(adapterObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");

                    // Parse the object
                    ServerDetails.EthernetInterface ethInterface = new ServerDetails.EthernetInterface();
                    ethInterface.setId(adapterObject.getInt("Id"));
                    // IPAddresses is required even for VLAN adapters, and a non-empty list takes
                    // precedence, so an adapter carrying both addresses and a VLan object is typed
                    // as public-IP and its VLan is not read.
                    JSONArray ipAddressesArray = adapterObject.getJSONArray("IPAddresses");
                    if(ipAddressesArray == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                    if(ipAddressesArray.length() > 0) {
                        // Build the IP address list
                        ArrayList<NetworkAddress> ipAddresses = new ArrayList<NetworkAddress>();
                        for(int j = 0, ipCount = ipAddressesArray.length(); j < ipCount; ++j) {
                            org.json.JSONObject ipAddressObject = ipAddressesArray.getJSONObject(j);
                            // Each address is parsed by IpAddressListTask's helper; a null from it
                            // makes the whole server response invalid.
                            NetworkAddress networkAddress = IpAddressListTask.parseIpAddress(ipAddressObject);
                            if(networkAddress == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                            ipAddresses.add(networkAddress);
                        }
                        ethInterface.setType(AppConstants.EthernetInterfaceType.EthernetInterfacePublicIp);
                        ethInterface.setAddresses(ipAddresses);
                        serverDetails.getEthernetConfiguration().add(ethInterface);
                    } else if(! adapterObject.isNull("VLan")) {
                        // Parse the embedded virtual switch object
                        org.json.JSONObject vlanObject = adapterObject.getJSONObject("VLan");
                        if(vlanObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                        // The VLan object is parsed by the same helper the virtual switch list
                        // uses, and a null result invalidates the whole response.
                        VirtualSwitch virtualSwitch = VirtualSwitchListAsyncTask.parseVirtualSwitch(vlanObject);
                        if(virtualSwitch == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                        ethInterface.setType(AppConstants.EthernetInterfaceType.EthernetInterfaceVLan);
                        ethInterface.setVirtualSwitch(virtualSwitch);
                        serverDetails.getEthernetConfiguration().add(ethInterface);
                    } else {
                        // An adapter with no addresses and a missing or null VLan is still
                        // recorded, typed as unknown, so every adapter in the response yields one
                        // entry.
                        ethInterface.setType(AppConstants.EthernetInterfaceType.EthernetInterfaceUnknown);
                        serverDetails.getEthernetConfiguration().add(ethInterface);
                    }
                }
                
                // Parse the licenses (may be absent)
                JSONArray licensesArray = object.optJSONArray("Licenses");
                // optJSONArray returns null for a missing key or a non-array value, and either
                // case skips licenses without failing; inside an entry all eight fields are
                // required.
                if(licensesArray != null) {
                    for(int i = 0, count = licensesArray.length(); i < count; ++i){
                        // Check if we can continue
                        if (isCancelled()) return null;
                        
                        JSONObject licenseObject = licensesArray.getJSONObject(i);
                        if(licenseObject == null) throw new JSONException("[ACCloudServerDetailsAsyncTask] Invalid JSON response content");
                        
                        ServerDetails.License license = new ServerDetails.License();
                        license.setDescription(licenseObject.getString("Description"));
                        license.setPersistent(licenseObject.getBoolean("IsPersistent"));
                        license.setLicenseMode(licenseObject.getInt("LicenseMode"));
                        license.setProductId(licenseObject.getInt("ProductID"));
                        license.setQuantity(licenseObject.getInt("Quantity"));
                        license.setResourceId(licenseObject.getInt("ResourceID"));
                        license.setTemplateLicenseId(licenseObject.getInt("TemplateLicenseID"));
                        license.setUnit(licenseObject.getInt("Unit"));
                        
                        serverDetails.getLicenses().add(license);
                    }
                }

                return serverDetails; // The server details was correctly fetched, return it
            } else {
                // ResultCode is required when Success is false; if it is missing, the throw is
                // caught below and resultCode stays 0.
                resultCode =  jsonObject.getInt("ResultCode");
                Logger.error("[ACCloudServerDetailsAsyncTask] The 'Success' field is not true. Error code:", resultCode);
            }
        } catch (Exception ex) {
            // Every JSONException thrown above, and any other runtime failure during parsing, ends
            // here and the method returns null.
            Logger.error("[ACCloudServerDetailsAsyncTask] Invalid JSON format: " + ex);
        }

        return null; // An error occurred
    }

    /**
     * Expects exactly two parameters: the server id, then the easy-cloud package type passed on to
     * fetchServerDetails. Any other count is logged and yields null.
     */
    protected ServerDetails fetchWithRetry(java.lang.Integer... params) {
        if (isCancelled()) return null;
        if (params.length != 2) {
            Logger.error("[ACCloudServerDetailsAsyncTask] Invalid parameters count!");
            return null;
        }

        ServerDetails result = fetchServerDetails(params[0], params[1]);
        if (result != null) return result;

        if (isCancelled()) return null;
        // On result code 2 log in again and retry once
        if (getResultCode() != AppConstants.getSessionExpiredCode()) return null;

        // Because fetchServerDetails resets resultCode, a failed retry reports its own code rather
        // than the earlier session-expired one; a failed login reports the session's sync result
        // instead.
        if (ACSession.getInstance().syncLogin()) {
            if (isCancelled()) return null;
            return fetchServerDetails(params[0], params[1]);
        } else {
            resultCode = ACSession.getInstance().getSyncResult();
            return null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs through onPostExecute; a null result always means an error and is reported with the
     * current resultCode.
     */
    protected void deliverResult(ServerDetails result) {
        if (listener == null) return;
        if (result == null) listener.onServerDetailsError(resultCode);
        else listener.onServerDetailsLoaded(result);
    }

    /**
     * Removing the listener first means deliverResult delivers nothing even if the task finishes
     * before cancel takes effect; cancel(true) interrupts the worker and returns false if the task
     * already completed.
     */
    public boolean cancelAndDetach() {
        setListener(null);
        return cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute must receive an actual Integer array of two values, because the raw parameter
        // array is cast to Integer[] here.
        return fetchWithRetry((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // A null result passes through the cast and becomes an onServerDetailsError call.
        deliverResult((ServerDetails) o);
    }
}
