/*
 * Shows one monitoring check: its settings, a list of its recent events, and a chart drawn by a
 * JavaScript page in a WebView. The check comes from the launch intent or saved state. If neither
 * supplies one, all checks are loaded and the one matching the "checkId" extra is picked. Before
 * the events are fetched, loadData loads the region list once into a static field shared by all
 * instances, then loadEvents runs MonitoringDataTask. When the events arrive, the list is sized to
 * fit its rows and index.html is loaded. Once that page finishes, the time-ordered entries are
 * merged into status segments and passed to the page's drawChart and done functions.
 */
package it.aruba.cloud.ui.monitoring;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.model.MonitoringHistory;
import it.aruba.cloud.model.MonitoringHistory.MonitoringEntry;
import it.aruba.cloud.model.MonitoringHistory.MonitoringEventStatus;
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.MonitoringDataTask;
import it.aruba.cloud.tasks.MonitoringServicesTask;
import it.aruba.cloud.tasks.RegionListTask;
import it.aruba.cloud.tasks.RegionListTask.RegionList;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.MessageDialog;
import org.mivaza.microutils.util.JsonDates;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class ACMonitoringCheckEventsActivity extends BaseActivity implements MonitoringDataTask.MonitoringDataListener, MonitoringServicesTask.MonitoringServicesListener, RegionListTask.RegionListListener {

    /**
     * One run of consecutive entries that share a status, with its start and end already formatted
     * as display strings for the chart script.
     */
    private class EventSegment {

        MonitoringEventStatus status;
        String start;
        String end;

        private EventSegment(MonitoringEventStatus status, String s, String e) {
            super();

            this.status = status;
            this.start = s;
            this.end = e;
        }

        public MonitoringEventStatus getStatus() {
            return status;
        }

        public String getEnd() {
            return end;
        }

        public String getStart() {
            return start;
        }
    }

    /**
     * Static, so once any instance has loaded it, later instances skip the region request;
     * getRegionList exposes it to other code.
     */
    private static RegionList regionList;

    private MonitoringSummary.MonitoringCheck selectedCheck;

    private MonitoringServicesTask checksTask;

    private MonitoringDataTask eventsTask;

    RegionListTask regionsTask;

    /**
     * Id from the "checkId" extra, used only when no check object was supplied; onServicesReceived
     * matches it against the loaded checks.
     */
    private int checkId;
    /**
     * Number of periods asked of the events task, set from the check's frequency before loadData
     * runs.
     */
    private int periodCount;
    /**
     * Y position of the last ACTION_DOWN on the chart, reused by the touch listener for the
     * following moves.
     */
    private float touchY;
    /**
     * Code of the last error from any of the three tasks.
     */
    private int errorCode;

    public static RegionList getRegionList() {
        return regionList;
    }

    private ArrayList<MonitoringSummary.MonitoringCheck> checks;

    private CheckEventsAdapter checkEventsAdapter;

    /**
     * Gives the list a fixed height equal to all its rows plus dividers, so every row is laid out
     * without the list scrolling on its own; an adapter that is missing leaves the list as it is.
     */
    private void fitListToContent(ListView lv) {

        ListAdapter adapter = lv.getAdapter();

        if (adapter == null) {
            return;
        }

        View item = null;

        int width = View.MeasureSpec.makeMeasureSpec(lv.getWidth(),
                View.MeasureSpec.UNSPECIFIED);

        int contentHeight = 0;

        for (int idx = 0; idx < adapter.getCount(); idx++) {

            // The previous row view is passed back as the convertView, so the adapter may reuse
            // one view to measure every row.
            item = adapter.getView(idx, item, lv);

            if (idx == 0) {

                item.setLayoutParams(new ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            }

            // The width spec is built in UNSPECIFIED mode, so each row is measured at its natural
            // size, not fitted to the list width.
            item.measure(width, View.MeasureSpec.UNSPECIFIED);

            contentHeight += item.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();

        // With 3 rows measured at 40px each and 1px dividers, the height becomes 120 + 1 * 2 =
        // 122px.
        params.height = contentHeight
                + ( lv.getDividerHeight() * ( adapter.getCount() - 1 ) );
        lv.setLayoutParams(params);
        lv.requestLayout();

    }

    private void loadChecks() {

        showProgress();

        if (checksTask != null) {
            checksTask.cancelTask();
        }

        checksTask = new MonitoringServicesTask();
        checksTask.setListener(this);

        checksTask.execute(new Void[0]);

    }

    /**
     * Needs selectedCheck to be set; the check's consecutive-failure setting is passed to the task
     * as its threshold.
     */
    private void loadEvents() {

        showProgress();

        if (eventsTask != null) {
            eventsTask.cancelTask();
        }

        eventsTask = new MonitoringDataTask();

        // set threshold
        eventsTask.setThreshold(selectedCheck.getNotificationConsecutiveFailures());

        eventsTask.setListener(this);

        // The task gets its arguments in this order: check id, period count, then check frequency.
        eventsTask.execute(new Integer[]{selectedCheck.getCheckId(), periodCount, selectedCheck.getFrequency()});

    }

    private void loadData() {

        // Fetches the regions only when none are held yet; onRegionsLoaded stores them and then
        // calls loadEvents, so events always load after the regions.
        if ((regionList == null) || ( regionList.getRegions().size() <= 0 )) {
            showProgress();
            if (regionsTask != null) {
                // Detaches the earlier region task, not cancels it, so only the new task reports
                // to this activity.
                regionsTask.detach();
            }
            regionsTask = new RegionListTask();
            regionsTask.setListener(this);
            regionsTask.execute();
        } else {
            this.loadEvents();
        }
    }

    @Override
    public void onEventsReceived(final MonitoringHistory history) {

        hideProgress();

        // With no entries, the chart and event boxes are hidden and the warning box is shown
        // instead.
        if (history.getEntries().size() > 0) {

            ((RelativeLayout)(findViewById(R.id.graphBox))).setVisibility(View.VISIBLE);
            ((RelativeLayout)(findViewById(R.id.eventsBox))).setVisibility(View.VISIBLE);

            // build events list adapter
            checkEventsAdapter = new CheckEventsAdapter(this, history.getEntries(), periodCount > 24);
            ((ListView)(findViewById(R.id.checkEventsListView))).setAdapter(checkEventsAdapter);
            // Must run after setAdapter, since the method measures rows taken from the list's
            // adapter.
            fitListToContent(((ListView)(findViewById(R.id.checkEventsListView))));

            WebView checkEventsWebView = ((WebView)(findViewById(R.id.checkEventsWebView)));

            // enable javascript
            checkEventsWebView.getSettings().setJavaScriptEnabled(true);

            // disable vertical scrollbar
            checkEventsWebView.setVerticalScrollBarEnabled(false);

            // keep the vertical touch position fixed so the chart does not scroll vertically
            checkEventsWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction())
                    {
                        // Each move, lift or cancel is given the Y from the last touch-down, so
                        // the WebView receives only horizontal motion; returning false lets the
                        // WebView still handle the event.
                        case MotionEvent.ACTION_DOWN:
                            touchY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            event.setLocation(event.getX(), touchY);
                    }
                    return false;
                }

            });

            checkEventsWebView.setWebChromeClient(new WebChromeClient());

            checkEventsWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Runs once index.html has loaded, so the drawChart and done functions exist
                    // when the script URL is loaded.
                    TreeMap<Long, MonitoringEntry> eventsByTime = history.getEntriesByTime();

                    ArrayList<EventSegment> segments = new ArrayList<EventSegment>();

                    MonitoringEventStatus currStatus = MonitoringEventStatus.MonitoringUnknown;
                    String currStart = null;
                    String currEnd = null;

                    // Walks the entries in ascending key order and cuts a new segment at each
                    // status change; for OK, OK, Error, Error it gives an OK segment from the
                    // first to the third time, then an Error segment from the third time to the
                    // last key plus the frequency.
                    for (Map.Entry<Long, MonitoringEntry> e : eventsByTime.entrySet()) {

                        // first entry
                        if (e.equals(eventsByTime.firstEntry())) {
                            currStatus = e.getValue().getEventStatus();
                            currStart = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM).format(JsonDates.parseTimestamp(e.getKey().toString()));
                        }

                        // on event status change
                        if (e.getValue().getEventStatus() != currStatus) {
                            // The entry where the status changes ends the previous segment and
                            // also starts the new one, so neighbouring segments share that time.
                            currEnd = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM).format(JsonDates.parseTimestamp(e.getKey().toString()));
                            EventSegment seg = new EventSegment(currStatus, currStart, currEnd);
                            addSegment(segments, seg);
                            currStatus = e.getValue().getEventStatus();
                            currStart = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM).format(JsonDates.parseTimestamp(e.getKey().toString()));
                        }

                        // last entry
                        if (e.equals(eventsByTime.lastEntry())) {
                            // The last segment ends one check interval after the last entry, the
                            // frequency in seconds times 1000 added to the key; a single entry
                            // therefore gives one segment of one interval.
                            Date d = new Date();
                            d.setTime(e.getKey() + ( selectedCheck.getFrequency() * 1000 ));
                            currEnd = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM).format(d);
                            EventSegment seg = new EventSegment(currStatus, currStart, currEnd);
                            addSegment(segments, seg);
                        }

                    }

                    /**
                     * Array shows if each status has been flagged: first item => error, 2nd item => warning, 3rd item => ok.
                     */
                    boolean[] checkStatus = new boolean[3];

                    // Marks which statuses appear among the segments; these flags choose the
                    // colours passed to done and the chart height.
                    for (int i = 0 ; i < checkStatus.length ; i++) {
                        checkStatus[i] = false;
                    }

                    // Every segment adds one drawChart call with a localized status label and its
                    // start and end; segments with any other status add nothing.
                    String jsURL = "javascript:";

                    for (int i = 0 ; i < segments.size() ; i++) {

                        switch (segments.get(i).getStatus()) {
                            case MonitoringError:
                                checkStatus[0] = true;

                                jsURL = jsURL + "drawChart('" + getString(R.string.check_events_error_status) + "', '"
                                        + segments.get(i).getStart() + "', '"
                                        + segments.get(i).getEnd() + "');";

                                break;
                            case MonitoringWarning:
                                checkStatus[1] = true;

                                jsURL = jsURL + "drawChart('" + getString(R.string.check_events_warning_status) + "', '"
                                        + segments.get(i).getStart() + "', '"
                                        + segments.get(i).getEnd() + "');";

                                break;
                            case MonitoringOK:
                                checkStatus[2] = true;

                                jsURL = jsURL + "drawChart('" + getString(R.string.check_events_ok_status) + "', '"
                                        + segments.get(i).getStart() + "', '"
                                        + segments.get(i).getEnd() + "');";

                                break;
                            default:
                                break;
                        }

                    }

                    // Colours follow in error, warning, ok order, separated by ", " only between
                    // flagged ones; with error and ok flagged the tail becomes done('#DF3A01',
                    // '#088A08');
                    jsURL = jsURL + "done('";

                    jsURL = jsURL + ( checkStatus[0] ? "#DF3A01'" + ( ( checkStatus[1] || checkStatus[2] ) ? ", '" : "" ) : "" );
                    jsURL = jsURL + ( checkStatus[1] ? "#FFBF00'" + ( checkStatus[2] ? ", '" : "" ) : "" );
                    jsURL = jsURL + ( checkStatus[2] ? "#088A08'" : "" );

                    jsURL = jsURL + ");";

                    // Loading a javascript: URL runs the built calls in the page already shown,
                    // without leaving it.
                    view.loadUrl(jsURL);

                    // update webview height
                    int occurrences = 0;
                    for (int j = 0 ; j < checkStatus.length ; j++) {
                        if (checkStatus[j]) {
                            occurrences++;
                        }
                    }

                    ViewGroup.LayoutParams layout = view.getLayoutParams();
                    float dpWidth = 180;

                    // Sets the WebView height from the number of flagged statuses: 1 gives 90dp, 2
                    // gives 140dp, and 0 or 3 give 180dp.
                    switch (occurrences) {
                        case 1:
                            dpWidth = 90;
                            break;
                        case 2:
                            dpWidth = 140;
                            break;
                        default:
                            dpWidth = 180;
                            break;
                    }

                    float scale = getResources().getDisplayMetrics().density;
                    // Converts dp to pixels and rounds: 140dp at density 2.0 gives 280.5, which
                    // becomes 280px.
                    int px = (int) (dpWidth * scale + 0.5f);

                    layout.height = px;
                    view.setLayoutParams(layout);

                }

            });

            // The WebViewClient is set before this load, so its onPageFinished runs for
            // index.html.
            checkEventsWebView.loadUrl("file:///android_asset/index.html");

        } else {
            ((RelativeLayout)(findViewById(R.id.graphBox))).setVisibility(View.GONE);
            ((RelativeLayout)(findViewById(R.id.eventsBox))).setVisibility(View.GONE);
            ((RelativeLayout)(findViewById(R.id.warningBox))).setVisibility(View.VISIBLE);
        }

    }


    /**
     * Keeps the list grouped as all errors, then warnings, then OK segments, with each new segment
     * at the head of its group, so the newest of each status comes first; segments with a null or
     * unknown status are dropped.
     */
    public void addSegment(ArrayList<EventSegment> segments, EventSegment s) {
        if (s.getStatus() == null) {
            return;
        }
        switch (s.getStatus()) {
            case MonitoringError:
                // the current segment must be first
                segments.add(0, s);
                // Errors always go to index 0, which keeps every error segment ahead of the
                // others.
                break;
            case MonitoringWarning:
                // current segment must be placed: at the beginning if there are
                // no error segments
                // or after the last error segment (i.e. at the top of the warning segments)
                if (segments.isEmpty()) {
                    segments.add(0, s);
                } else {
                    int i = 0;
                    // Skips the leading error segments; since errors are always at the front, this
                    // index is the start of the warning group.
                    while ((i < segments.size()) && ((segments.get(i).getStatus() == MonitoringEventStatus.MonitoringError))) {
                        i++;
                    }
                    segments.add(i, s);
                }
                break;
            case MonitoringOK:
                // current segment must be placed: at top if there are no segments, otherwise after 'error' and 'warning' segments,
                // before the first 'ok' segment
                if (segments.isEmpty()) {
                    segments.add(0, s);
                } else {
                    // move until there are error/warning segments
                    int i = 0;
                    // Stops at the first OK segment, or at the end when there is none, so a new OK
                    // segment goes after every error and warning.
                    while ((i < segments.size()) && (segments.get(i).getStatus() != MonitoringEventStatus.MonitoringOK)) {
                        i++;
                    }
                    segments.add(i, s);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each error callback stores the code, clears the events list if it exists, hides progress and
     * shows a dialog tagged "errorDialog".
     */
    @Override
    public void onMonitoringServicesError(int error) {

        errorCode = error;

        if (checkEventsAdapter != null) {
            checkEventsAdapter.clear();
        }
        checksTask = null;

        hideProgress();

        MessageDialog dialog = new MessageDialog(ErrorMessages.getMessage(error));
        dialog.show(getSupportFragmentManager(),
                "errorDialog");

    }

    @Override
    public void onRegionsError(int error) {

        errorCode = error;

        eventsTask = null;

        hideProgress();

        MessageDialog dialog = new MessageDialog(ErrorMessages.getMessage(error));
        dialog.show(getSupportFragmentManager(),
                "errorDialog");

    }

    public void showProgress() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideProgress() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onMonitoringDataError(int error) {

        errorCode = error;

        if (checkEventsAdapter != null) {
            checkEventsAdapter.clear();
        }
        eventsTask = null;

        hideProgress();

        MessageDialog dialog = new MessageDialog(ErrorMessages.getMessage(error));
        dialog.show(getSupportFragmentManager(),
                "errorDialog");

    }

    /**
     * Loading starts here rather than in onStart, so returning to this activity does not reload
     * the events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_ac_monitoring_events);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // As with the check list, the datacenter is switched only on a fresh start and only when a
        // "datacenterId" extra is present.
        if (savedInstanceState == null) {

            int datacenterId = this.getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                ServiceEndpoint endpoint = new ServiceEndpoint(datacenterId);
                ACSession.getInstance().setDatacenter(endpoint);
            }

            selectedCheck = getIntent().getParcelableExtra("check");

        } else {

            // The check shown before the recreation, saved by onSaveInstanceState.
            selectedCheck = savedInstanceState.getParcelable("check");

        }

        // Without a check object, all checks are loaded and onServicesReceived picks the one with
        // checkId, then fills the screen the same way as the branch below.
        if (selectedCheck == null) {

            checkId = getIntent().getIntExtra("checkId", 0);

            this.loadChecks();

        } else {

            // Number of periods to query, based on check frequency
            periodCount = (int)Math.ceil((double)selectedCheck.getFrequency() / 37.5);

            // Frequency 60 gives ceil(60 / 37.5) = 2 periods and frequency 30 gives 1; the events
            // adapter gets periodCount > 24 as its flag, so frequency 900 gives 24 (false) and 901
            // gives 25 (true).
            this.loadData();

            ( (TextView)( findViewById(R.id.checkTitleTextView) ) ).setText(selectedCheck.getName());
            ( (TextView)(findViewById(R.id.checkProtocolTextView))).setText(selectedCheck.getCheckType());
            ( (TextView)(findViewById(R.id.checkPlanTextView))).setText(selectedCheck.getPlan());
            ( (TextView)(findViewById(R.id.checkIpTextView))).setText(selectedCheck.getUrl());
            ( (TextView)(findViewById(R.id.checkPortTextView))).setText("" + selectedCheck.getPort());
            ( (TextView)(findViewById(R.id.checkFrequencyTextView))).setText("" + selectedCheck.getFrequency() + " "
                    + (selectedCheck.getFrequency() == 1 ? getString(R.string.second) : getString(R.string.seconds)));
            ( (TextView)(findViewById(R.id.checkTimeoutTextView))).setText("" + selectedCheck.getTimeout() + " "
                    + (selectedCheck.getTimeout() == 1 ? getString(R.string.second) : getString(R.string.seconds)));

            // One period uses the singular titles; more than one uses the plural ones, formatted
            // with the period count.
            if (periodCount > 1) {
                ((TextView)(findViewById(R.id.checkEventsTitleTextView))).setText(getString(R.string.check_events_graph_title_p, periodCount));
                ((TextView)(findViewById(R.id.eventTimeTitleTextView))).setText(getString(R.string.check_events_col1_title_p, periodCount));
            } else {
                ((TextView)(findViewById(R.id.checkEventsTitleTextView))).setText(getString(R.string.check_events_graph_title_s));
                ((TextView)(findViewById(R.id.eventTimeTitleTextView))).setText(getString(R.string.check_events_col1_title_s));
            }

        }

        ((WebView)findViewById(R.id.checkEventsWebView)).loadUrl("file:///android_asset/empty.html");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the check lets a recreation skip the lookup by id and go straight to loadData.
        outState.putParcelable("check", selectedCheck);
    }

    @Override
    protected void onStart() {
        // Does only what the superclass does; nothing is reloaded on start.
        super.onStart();
    }

    @Override
    public void onServicesReceived(MonitoringSummary summary) {

        checksTask = null;

        // Takes the first check with a matching id; the comparison runs on every check until one
        // matches.
        this.checks = summary.getEntries();

        for (int i = 0; i < this.checks.size(); i++) {

            if (this.checks.get(i).getCheckId() == checkId) {
                selectedCheck = this.checks.get(i);
                break;
            }

        }

        // No check has that id (e.g. one removed since the push named it): there is nothing to load.
        if (selectedCheck == null) {
            hideProgress();
            return;
        }

        // Number of periods to query, based on check frequency
        periodCount = (int)Math.ceil((double)selectedCheck.getFrequency() / 37.5);

        // periodCount must be set before this call, since loadEvents passes it to the task.
        this.loadData();

        ( (TextView)(findViewById(R.id.checkTitleTextView))).setText(selectedCheck.getName());
        ( (TextView)(findViewById(R.id.checkProtocolTextView))).setText(selectedCheck.getCheckType());
        ( (TextView)(findViewById(R.id.checkPlanTextView))).setText(selectedCheck.getPlan());
        ( (TextView)(findViewById(R.id.checkIpTextView))).setText(selectedCheck.getUrl());
        ( (TextView)(findViewById(R.id.checkPortTextView))).setText("" + selectedCheck.getPort());
        ( (TextView)(findViewById(R.id.checkFrequencyTextView))).setText("" + selectedCheck.getFrequency());
        ( (TextView)(findViewById(R.id.checkTimeoutTextView))).setText("" + selectedCheck.getTimeout());

        if (periodCount > 1) {
            ((TextView)(findViewById(R.id.checkEventsTitleTextView))).setText(getString(R.string.check_events_graph_title_p, periodCount));
            ((TextView)(findViewById(R.id.eventTimeTitleTextView))).setText(getString(R.string.check_events_col1_title_p, periodCount));
        } else {
            ((TextView)(findViewById(R.id.checkEventsTitleTextView))).setText(getString(R.string.check_events_graph_title_s));
            ((TextView)(findViewById(R.id.eventTimeTitleTextView))).setText(getString(R.string.check_events_col1_title_s));
        }

    }

    /**
     * Stores the regions in the shared static field before loading events, so other instances will
     * not request them again.
     */
    @Override
    public void onRegionsLoaded(RegionList regions) {
        regionList = regions;
        this.loadEvents();
    }

}
