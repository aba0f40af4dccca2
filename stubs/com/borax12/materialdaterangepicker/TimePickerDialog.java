// Stand-in for the MaterialDateRangePicker library, which is not served: a dialog with two
// platform TimePickers (start, end) that reports both times when OK is pressed.
package com.borax12.materialdaterangepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Two platform TimePickers replace the library's radial clock with start and end tabs.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private static final String HOUR = "hour", MINUTE = "minute", IS_24 = "is24";

    private OnTimeSetListener listener;
    private DialogInterface.OnCancelListener cancelListener;
    private TimePicker start, end;

    /** Required by the fragment framework; use newInstance. */
    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt(HOUR, hourOfDay);
        args.putInt(MINUTE, minute);
        args.putBoolean(IS_24, is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        start = picker(args);
        end = picker(args);
        layout.addView(label("Start"));
        layout.addView(start);
        layout.addView(label("End"));
        layout.addView(end);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            // The view argument is always null here, while the library passes its
                            // picker layout.
                            listener.onTimeSet(null, start.getHour(), start.getMinute(),
                                    end.getHour(), end.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .create();
    }

    private TextView label(String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, 0);
        return label;
    }

    private TimePicker picker(Bundle args) {
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(args.getBoolean(IS_24));
        picker.setHour(args.getInt(HOUR));
        picker.setMinute(args.getInt(MINUTE));
        return picker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }
}
