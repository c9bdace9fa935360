package it.aruba.cloud.ui.manage.cloudserver.manage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.List;

/**
 * A SeekBar with one stop per interval and the intervals' labels below it. The inner SeekBar has
 * the id R.id.seekbar, which listeners can check.
 */
public class SeekbarWithIntervals extends LinearLayout {

    private SeekBar seekBar;

    private LinearLayout intervalsLayout;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_intervals, this, true);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        intervalsLayout = (LinearLayout) findViewById(R.id.intervals);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * One stop per label: the progress goes from 0 to labels.size() - 1.
     */
    public void setIntervals(List<String> labels) {
        intervalsLayout.removeAllViews();

        int count = labels.size();
        for (int i = 0; i < count; i++) {
            TextView label = new TextView(getContext());
            label.setText(labels.get(i));
            label.setEnabled(isEnabled());
            // the first and last labels sit at the ends of the bar
            if (count > 1 && i == 0) {
                label.setGravity(Gravity.START);
            } else if (count > 1 && i == count - 1) {
                label.setGravity(Gravity.END);
            } else {
                label.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            intervalsLayout.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        seekBar.setMax(Math.max(count - 1, 0));
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        for (int i = 0; i < intervalsLayout.getChildCount(); i++) {
            intervalsLayout.getChildAt(i).setEnabled(enabled);
        }
    }
}
