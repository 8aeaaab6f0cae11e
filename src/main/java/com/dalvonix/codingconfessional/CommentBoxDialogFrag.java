/*
 * Shows a styled dialog for writing a comment, with Post and Cancel buttons and the soft keyboard
 * forced open. Post does not read the input here. It hands the whole fragment to the
 * CommentDialogListener that onAttach took from the host, and that listener must pull what it
 * needs from the dialog. Cancel simply cancels the dialog. Button fonts, colours and sizes are set
 * once the dialog is shown.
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
import android.view.WindowManager;
import android.widget.Button;

public class CommentBoxDialogFrag extends DialogFragment {
    public interface CommentDialogListener {
        public void onDialogPostClick(CommentBoxDialogFrag dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ConfessDailogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The comment_box layout is inflated with a null parent because the AlertDialog supplies
        // its own container.
        builder.setView(inflater.inflate(R.layout.comment_box, null))
                .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Relies on onAttach having set mListener, which happens only when the
                        // host context implements CommentDialogListener.
                        mListener.onDialogPostClick(CommentBoxDialogFrag.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommentBoxDialogFrag.this.getDialog().cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        // Asks for the keyboard to be visible whenever the dialog window gains focus, so the user
        // can type at once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The buttons are fetched in onShow because AlertDialog only exposes them once the dialog
        // is showing.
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

    CommentDialogListener mListener;

    /**
     * Keeps the host as listener only when it implements the interface; any other host leaves
     * mListener as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof CommentDialogListener) {
                mListener = (CommentDialogListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CommentDialogListener");
        }
    }
}
