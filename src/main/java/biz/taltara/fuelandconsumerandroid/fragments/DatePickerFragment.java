/*
 * Shows a date picker seeded from the year, month and day in its arguments; the hosting activity
 * receives the chosen date, so it must implement OnDateSetListener or the cast throws
 * ClassCastException.
 */
package biz.taltara.fuelandconsumerandroid.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
    }

}
