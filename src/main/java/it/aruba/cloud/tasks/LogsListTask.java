/*
 * Fetches the operation log entries between two dates for the shared ACSession on a background
 * thread and passes them, or an error code, to a listener. fetchLogsWithRetry checks for exactly
 * two Date parameters and calls fetchLogs. If the server reported the session-expired code, it
 * logs in again synchronously through ACSession and fetches once more. fetchLogs builds the
 * request from ACSession's host, username and token, parses the JSON reply and turns each Value
 * element into an OperationLog. onPostExecute passes the list or null to deliverLogs, and
 * cancelTask clears the listener before cancelling.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.OperationLog;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.JsonDates;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;
import org.mivaza.microutils.util.StringUtils;

public class LogsListTask extends AsyncTask{

    /**
     * Holds the ResultCode of the last reply whose Success was not true, or the login result after
     * a failed re-login; it starts at 0 and is never reset.
     */
    private int errorCode = 0;
    private LogsListListener listener = null;

    public interface LogsListListener {
        public void onLogsReceived(ArrayList<OperationLog> logs);
        public void onError(int errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }


    /**
     * Returns the parsed list, which is empty when Value is an empty array, or null on any
     * failure; only a Success that is not true sets errorCode here.
     */
    public ArrayList<OperationLog> fetchLogs(Date dateFrom, Date dateTo) {
        String link = null;
        URL url;

        try {
            // Both dates are formatted as day/month/year with 24-hour time in the default time
            // zone, and then URL-encoded, so their slashes, colons and the space become %2F, %3A
            // and +.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            link = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                    "/jsonp/GetLogs/call/" + URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "?dateFrom="+URLEncoder.encode(sdf.format(dateFrom), "UTF-8") +
                    "&dateTo="+URLEncoder.encode(sdf.format(dateTo), "UTF-8");
            url = new URL(link);
        } catch (Exception e) {
            return null;
        }

        ArrayList<OperationLog> logs = new ArrayList<OperationLog>();

        if (isCancelled()) {
            return null;
        }
        // Blocks on the network call; cancellation is checked before and after because the
        // download itself is not interrupted by these checks.
        String response = ACUtils.extractText(NetUtils.downloadJson(url));
        if (isCancelled()) {
            return null;
        }

        JSONObject obj;
        try {
            JSONTokener tk = new JSONTokener(response);
            obj = (JSONObject) tk.nextValue();
        } catch (Exception e) {
            Logger.error("[ACLogsListAsyncTask] Invalid Json response: " + e.toString());
            return null;
        }
        if (obj==null) {
            return null;
        }

        try {
            // A missing Success or ResultCode throws and is logged by the outer catch as a format
            // error, leaving errorCode as it was.
            if (	obj.getBoolean("Success") != true) {
                this.errorCode = obj.getInt("ResultCode");
                Logger.error("[ACLogsListAsyncTask] The 'Success' field is not true. Error code:", this.errorCode);
                return null;
            }

            JSONArray logsDataArray = obj.getJSONArray("Value");
            if (logsDataArray == null) {
                Logger.error("[ACLogsListAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACLogsListAsyncTask] Has received " + logsDataArray.length() + " items");

            int count = logsDataArray.length();
            for (int i = 0; i < count; ++i) {
                // Checked for each item, so a task cancelled mid-list stops parsing and discards
                // what it has built.
                if (isCancelled()) {					return null;
                }

                // A failure on any element, including a missing field, aborts the whole list
                // rather than skipping that entry.
                JSONObject item = logsDataArray.getJSONObject(i);
                if (item == null) {
                    return null;
                }

                OperationLog log = new OperationLog();
                log.setId(item.getLong("JobId"));
                log.setOperationName(item.getString("OperationName"));
                log.setUsername(item.getString("Username"));
                // LogDate becomes the entry's start date and LogLastUpdateDate its end date.
                log.setDateFrom(JsonDates.parseJsonDate(item.getString("LogDate")));
                log.setDateTo(JsonDates.parseJsonDate(item.getString("LogLastUpdateDate")));
                log.setStatus(AppConstants.JobStatus.fromValue(item.getInt("Status")));

                // Context joins the non-null ServerName and ResourceValue with ", ": ServerName A
                // and ResourceValue B give "A, B"; only B, or an empty A with B, gives "B";
                // neither gives "".
                String context = "";
                if (!item.isNull("ServerName")) {
                    context = item.getString("ServerName");
                }
                if (!item.isNull("ResourceValue")) {
                    context = (StringUtils.isEmpty(context) ? "" : context +", ") + item.getString("ResourceValue");
                }

                log.setContext(context);

                logs.add(log);
            }

        } catch (Exception e) {
            Logger.error("[ACLogsListAsyncTask] Invalid JSON format: " + e.toString());
            return null;
        }

        return logs;
    }

    /**
     * Expects exactly two dates, from then to. The first result is returned unless it is null; a
     * second attempt happens only for the session-expired code, after a successful synchronous
     * login.
     */
    protected ArrayList<OperationLog> fetchLogsWithRetry(Date... params) {
        if (isCancelled()) {
            return null;
        }
        if (params.length != 2) {
            Logger.error("[ACLogsListAsyncTask] Invalid parameters count!");
            return null;
        }

        ArrayList<OperationLog>logs = this.fetchLogs(params[0], params[1]);
        if (logs != null) {
            return logs;
        }

        if (isCancelled()) {
            return null;
        }
        // On error code 2, log in again and retry once
        if (getErrorCode() != AppConstants.getSessionExpiredCode()) {
            return null;
        }

        // syncLogin blocks this background thread; on failure errorCode is replaced with
        // ACSession's sync result so the listener sees the login error, not the expiry code.
        if (!ACSession.getInstance().syncLogin()) {
            this.errorCode = ACSession.getInstance().getSyncResult();
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // The retry rebuilds the URL from ACSession, so it uses whatever token the login stored; a
        // second expiry is not retried again.
        return this.fetchLogs(params[0], params[1]);
    }

    public void setListener(LogsListListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread; a null list means failure and is reported with the stored errorCode.
     */
    protected void deliverLogs(ArrayList<OperationLog> logs) {
        if (this.listener == null) {
            return;
        }

        if (logs == null) {
            this.listener.onError(this.errorCode);
        } else {
            this.listener.onLogsReceived(logs);
        }
    }

    /**
     * Clears the listener first so no callback reaches it afterwards; cancel(true) also asks
     * AsyncTask to interrupt the running background thread.
     */
    public boolean cancelTask() {
        this.listener = null;
        return this.cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.fetchLogsWithRetry((Date[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.deliverLogs((ArrayList<OperationLog>)result);
    }

}
