package com.ixsafen.sim_cpr.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import com.ixsafen.sim_cpr.R;

/**
 * Asks for the test length in minutes. The picker shows pickerValues, its value is the index into
 * that array, and its tag is the one given by setPickerTag. On confirm the listener gets the
 * picker, so one listener can serve several pickers.
 */
public class NumberPickerDialogFragment extends DialogFragment {

    /**
     * Test lengths in minutes offered by the picker.
     */
    public static final int[] pickerValues = {1, 2, 3, 4, 5};
    /**
     * Index of the length selected when the dialog opens: 2 minutes.
     */
    private static final int DEFAULT_INDEX = 1;

    private int mPickerTag;
    private NumberPicker.OnValueChangeListener mValueChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        String[] displayedValues = new String[pickerValues.length];
        for (int i = 0; i < pickerValues.length; i++) {
            displayedValues[i] = String.valueOf(pickerValues[i]);
        }
        picker.setMinValue(0);
        picker.setMaxValue(pickerValues.length - 1);
        picker.setDisplayedValues(displayedValues);
        picker.setWrapSelectorWheel(false);
        picker.setValue(DEFAULT_INDEX);
        picker.setTag(mPickerTag);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.picker_title)
                .setView(picker)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.picker_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mValueChangeListener != null) {
                            mValueChangeListener.onValueChange(picker, DEFAULT_INDEX, picker.getValue());
                        }
                    }
                })
                .create();
    }

    public void setPickerTag(int pickerTag) {
        mPickerTag = pickerTag;
    }

    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        mValueChangeListener = valueChangeListener;
    }
}
