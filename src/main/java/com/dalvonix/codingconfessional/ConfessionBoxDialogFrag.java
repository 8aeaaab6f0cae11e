/*
 * Shows a styled dialog for writing a new confession, with Post and Cancel buttons and the
 * keyboard kept open. onCreateDialog inflates the layout and keeps its text field. Post passes
 * this fragment to the ConfessionDialogListener taken from the host in onAttach, and that listener
 * reads the text through getConfessionText. Cancel cancels the dialog, and button fonts, colours
 * and sizes are applied once it is shown.
 */
package com.dalvonix.codingconfessional;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class ConfessionBoxDialogFrag extends DialogFragment {
    public interface ConfessionDialogListener {
        public void onDialogPostClick(ConfessionBoxDialogFrag dialog);
    }

    /**
     * Returns an empty string rather than null when called before onCreateDialog has stored the
     * input field.
     */
    public String getConfessionText() {
        return confessionInput != null ? confessionInput.getText().toString() : "";
    }

    EditText confessionInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ConfessDailogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confession_box, null);
        // The field is looked up on the inflated view before that view is handed to the builder,
        // so getConfessionText can read it later.
        confessionInput = (EditText) view.findViewById(R.id.new_confession_box);
        builder.setView(view)
                .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Needs mListener, which onAttach sets only when the host implements
                        // ConfessionDialogListener.
                        mListener.onDialogPostClick(ConfessionBoxDialogFrag.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfessionBoxDialogFrag.this.getDialog().cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        // Keeps the soft keyboard showing whenever the dialog has focus.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The buttons are fetched in onShow because AlertDialog only exposes them once it is
        // showing.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Regular.ttf");
                Typeface lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Light.ttf");

                Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTypeface(regularTypeface);
                btnPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                btnPositive.setTextSize(18);

                Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTypeface(lightTypeface);
                btnNegative.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                btnNegative.setTextSize(18);
            }
        });

        return alert;
    }

    ConfessionDialogListener mListener;

    /**
     * Takes the host as listener only when it implements the interface; any other host leaves
     * mListener as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof ConfessionDialogListener) {
                mListener = (ConfessionDialogListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ConfessionDialogListener");
        }
    }
}
