/*
 * Loads the signed-in user's active jobs in the background and returns them to a JobsCallback on
 * the UI thread. loadJobs calls requestJobs and, only when the service answers with the
 * session-expired code, logs in again synchronously and calls it once more. requestJobs turns each
 * JSON job into an Operation. deliverJobs then chooses between onJobsLoaded and onError, reading
 * the errorCode left by the background steps.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Operation;

import org.mivaza.microutils.util.JsonDates;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;
import org.mivaza.microutils.util.StringUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActiveJobsListTask extends AsyncTask {

  private int errorCode = 0;
  private JobsCallback listener = null;

  public interface JobsCallback {
    public void onJobsLoaded(ArrayList<Operation> list);
    public void onError(int errorCode);
  }

  public int getErrorCode() {
    return errorCode;
  }

  protected ArrayList<Operation> loadJobs(final Void... args) {
    if (isCancelled()) return null;
    ArrayList<Operation> result = requestJobs();
    if (result != null) return result;

    if (isCancelled()) return null;
    // Any other failure ends the attempt without retrying, including URL-building or parse errors
    // that leave errorCode at its previous value.
    if (getErrorCode() != AppConstants.getSessionExpiredCode()) return null;
    if (ACSession.getInstance().syncLogin() == false) {
      errorCode = ACSession.getInstance().getSyncResult();
      return null;
    }
    if (isCancelled()) return null;
    result = requestJobs();
    return result;
  }

  public void setListener(JobsCallback listener) {
    this.listener = listener;
  }

  protected void deliverJobs(ArrayList<Operation> result) {
    if (listener == null) return;
    if (result == null) {
      listener.onError(errorCode);
    } else {
      listener.onJobsLoaded(result);
    }
  }

  /**
   * Drops the listener before cancelling, so a delivery that still runs finds no listener and
   * makes no callback.
   */
  public boolean cancelRequest() {
    listener = null;
    return cancel(true);
  }

  public ArrayList<Operation> requestJobs() {
    URL serviceUrl;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("https://");
      sb.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));
      sb.append("/");
      sb.append(AppConstants.getWsEndUserPath());
      sb.append("/jsonp/GetJobs/call/");
      sb.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8"));
      sb.append("/");
      sb.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
      serviceUrl = new URL(sb.toString());

    } catch (Exception ex) {
        return null;
    }

    ArrayList<Operation> list = new ArrayList<>();
    if (isCancelled()) return null;
    String jsonResponse = ACUtils.extractText(NetUtils.downloadJson(serviceUrl));
    if (isCancelled()) return null;
    JSONObject json;
    try {
      json = (JSONObject)new JSONTokener(jsonResponse).nextValue();
    } catch (Exception ex) {
        Logger.error("[ACActiveJobsListAsyncTask] Invalid Json response: " + ex.toString());
        return null;
    }
    if (json == null) return null;
    try {
      boolean success = json.getBoolean("Success");
      if (success == false) {
          errorCode = json.getInt("ResultCode");

          Logger.error("[ACActiveJobsListAsyncTask] The 'Success' field is not true. Error code:", errorCode);
          return null;
      }
      JSONArray jobs = json.getJSONArray("Value");
      if (jobs == null) {
              Logger.error("[ACActiveJobsListAsyncTask] There's no 'Value' field");
              return null;
      }
      Logger.debug("[ACActiveJobsListAsyncTask] Has received " + jobs.length() + " items");
      // Checks for cancellation before each item, so a long list can stop early. A null item, a
      // missing field or a bad value ends the whole call with null and discards the jobs already
      // parsed.
      for (int i = 0, max = jobs.length(); i < max; ++i) {
        if (isCancelled()) return null;
        JSONObject item = jobs.getJSONObject(i);
        if (item == null) return null;
        Operation op = new Operation();
        op.setId(item.getLong("JobId"));
        op.setProgress(item.getInt("Progress"));
        op.setOperationName(item.getString("OperationName"));
        op.setLastUpdateDate(JsonDates.parseJsonDate(item.getString("LastUpdateDate")));
        // Status arrives as an int and is mapped to the JobStatus enum by fromValue.
        op.setStatus(AppConstants.JobStatus.fromValue(item.getInt("Status")));
        // Joins ServerName and ResourceValue with a comma when both are present and not null:
        // ServerName web01 and ResourceValue 50 GB give web01, 50 GB. With only ResourceValue, the
        // context is just that value; with neither, it is an empty string. An empty ServerName
        // also adds no comma.
        String context = "";
        if (item.isNull("ServerName") == false)
          context = item.getString("ServerName");
        if (item.isNull("ResourceValue") == false)
          context = (StringUtils.isEmpty(context) ? "" : (context + ", ")) + item.getString("ResourceValue");
        op.setContext(context);
        list.add(op);
      }
    } catch (Exception ex) {
      Logger.error("[ACActiveJobsListAsyncTask] Invalid JSON format: " +ex.toString());
      return null;
    }

    return list;
  }

  @Override
  protected Object doInBackground(Object... args) {
    return loadJobs((Void[])args);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverJobs((ArrayList<Operation>) result);
  }
}
