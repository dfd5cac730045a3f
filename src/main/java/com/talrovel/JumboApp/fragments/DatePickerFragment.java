/*
 * Builds a DatePickerDialog from a Calendar seeded by the arguments or by saved state, and applies
 * min and max limits only when a range has been given. setOnDateSetListener must be called before
 * the dialog is created, because the listener is handed to the dialog in onCreateDialog.
 * setDateRange can be called before or after, since it also updates a live picker.
 */
package com.talrovel.JumboApp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.talrovel.JumboApp.R;

import java.util.Calendar;

/**
 * Date picker dialog with an optional selectable range. The initial date comes from newInstance,
 * and the picker's current date and range are kept across recreation.
 */
public class DatePickerFragment extends DialogFragment {
    public static final String TAG = DatePickerFragment.class.getSimpleName();
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY_OF_MONTH = "day_of_month";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    /**
     * Holds the picker's current date. Months use Calendar's zero-based numbering, the same as
     * DatePickerDialog, so 0 is January and no conversion is needed.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    /**
     * These sentinel extremes mean no lower or upper limit, and onCreateDialog applies a bound
     * only when it differs from its sentinel.
     */
    private long mStartDate = Long.MIN_VALUE;
    private long mEndDate = Long.MAX_VALUE;

    public void setOnDateSetListener(final DatePickerDialog.OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }

    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment result = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY_OF_MONTH, day);
        result.setArguments(args);
        return result;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs for every arguments bundle that is set, so the calendar always follows the latest
        // one.
        if (args != null) {
            mCalendar.set(Calendar.YEAR, args.getInt(YEAR));
            mCalendar.set(Calendar.MONTH, args.getInt(MONTH));
            mCalendar.set(Calendar.DATE, args.getInt(DAY_OF_MONTH));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so a recreated dialog reopens on the
        // day the user had scrolled to rather than on the initial date.
        if (savedInstanceState != null) {
            mCalendar.set(Calendar.YEAR, savedInstanceState.getInt(YEAR));
            mCalendar.set(Calendar.MONTH, savedInstanceState.getInt(MONTH));
            mCalendar.set(Calendar.DATE, savedInstanceState.getInt(DAY_OF_MONTH));
            mStartDate = savedInstanceState.getLong(START_DATE, Long.MIN_VALUE);
            mEndDate = savedInstanceState.getLong(END_DATE, Long.MAX_VALUE);
        }

        final int year = mCalendar.get(Calendar.YEAR);
        final int month = mCalendar.get(Calendar.MONTH);
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, mOnDateSetListener, year, month, day);

        if (mStartDate != Long.MIN_VALUE) {
            datePickerDialog.getDatePicker().setMinDate(mStartDate);
        }
        if (mEndDate != Long.MAX_VALUE) {
            datePickerDialog.getDatePicker().setMaxDate(mEndDate);
        }
        return datePickerDialog;
    }

    public void setDateRange(long startDate, long endDate) {
        // Equal start and end values are accepted, which limits the picker to one day. Both values
        // are milliseconds, as DatePicker's min and max setters expect.
        if (endDate < startDate) {
            throw new IllegalArgumentException("Start date must be smaller than end date");
        }
        mStartDate = startDate;
        mEndDate = endDate;
        // This is null until the dialog is created. In that case the stored bounds are applied
        // later by onCreateDialog.
        DatePickerDialog datePickerDialog = (DatePickerDialog) getDialog();
        if (datePickerDialog != null && datePickerDialog.getDatePicker() != null) {
            datePickerDialog.getDatePicker().setMinDate(mStartDate);
            datePickerDialog.getDatePicker().setMaxDate(mEndDate);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The values are read from the live picker rather than from mCalendar, because the user's
        // scrolling changes only the picker.
        DatePicker datePicker = ((DatePickerDialog) getDialog()).getDatePicker();
        outState.putInt(YEAR, datePicker.getYear());
        outState.putInt(MONTH, datePicker.getMonth());
        outState.putInt(DAY_OF_MONTH, datePicker.getDayOfMonth());
        outState.putLong(START_DATE, mStartDate);
        outState.putLong(END_DATE, mEndDate);
    }
}
