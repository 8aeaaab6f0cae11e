/*
 * Binds each Confession to a confession_list_item row: the body text, absolve and condemn buttons
 * with their counts, and a comments button. Votes and navigation go through the
 * ConfessionViewDelegate given at construction. A vote click calls absolve or condemn with the
 * row's token, shows the count from the Confession the delegate returns, and disables both vote
 * buttons. Tapping the comments button or the row calls showConfessionDetails. The adapter shares
 * its list with the caller, and reloadConfessions replaces the list's contents in place.
 */
package com.dalvonix.codingconfessional;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ConfessionAdapter extends ArrayAdapter<Confession> {

    public ConfessionAdapter(Context context, ConfessionViewDelegate confessionViewDelegate, ArrayList<Confession> confessions) {
        super(context, 0, confessions);
        allConfessions = confessions;
        this.confessionViewDelegate = confessionViewDelegate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Confession confession = getItem(position);

        if (confession != null) {
            // Copied into a final local because the anonymous click listeners below need it. The
            // listeners are re-created on every bind, so a recycled row never keeps an old token.
            final String confessionToken = confession.token;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.confession_list_item, parent, false);
            }

            // finds and sets Text
            TextView confessionBodyLabel = (TextView) convertView.findViewById(
                    R.id.confession_body);
            confessionBodyLabel.setText(confession.body);
            // Both fonts are loaded from assets on every bind; the light face marks an unvoted
            // button and the regular face a voted one.
            final Typeface lightTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Light.ttf");
            final Typeface regularTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Regular.ttf");

            // finds and sets absolve button text
            final Button absolveButton = (Button) convertView.findViewById(R.id.absolve_button);
            absolveButton.setText(String.format(Locale.getDefault(), "%d ABSOLVE", confession.absolves));

            // finds and sets condemn button text
            final Button condemnButton = (Button) convertView.findViewById(R.id.condemn_button);
            condemnButton.setText(String.format(Locale.getDefault(), "%d CONDEMN", confession.condemns));

            // sets style / actionables for absolved or condemned confessions
            if (confession.user_absolved) {
                absolveButton.setTypeface(regularTypeface);
                absolveButton.setAlpha(1.0f);
                absolveButton.setEnabled(false);
                condemnButton.setEnabled(false);
            } else {
                absolveButton.setTypeface(lightTypeface);
                absolveButton.setAlpha(.75f);
            }

            // A recycled row may still carry the previous confession's look, so each flag sets
            // typeface and alpha in both branches. Example: absolved but not condemned gives
            // absolve in regular at full alpha, condemn in light at 0.75, and both buttons
            // disabled, because the re-enable step below is skipped.
            if (confession.user_condemned) {
                condemnButton.setTypeface(regularTypeface);
                condemnButton.setAlpha(1.0f);
                absolveButton.setEnabled(false);
                condemnButton.setEnabled(false);
            } else {
                condemnButton.setTypeface(lightTypeface);
                condemnButton.setAlpha(.75f);
            }

            // re-enables the buttons if the user hasn't absolved or condemned
            if (!confession.user_absolved && !confession.user_condemned) {
                absolveButton.setEnabled(true);
                condemnButton.setEnabled(true);
            }

            absolveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate returns the confession after the vote, and its absolves value
                    // becomes the new label. Both buttons are then disabled, so no second vote can
                    // be clicked on this row.
                    Confession c = confessionViewDelegate.absolve(confessionToken);
                    Button b = (Button) v;
                    b.setTypeface(regularTypeface);
                    b.setAlpha(1.0f);
                    b.setText(String.format(Locale.getDefault(), "%d ABSOLVE", c.absolves));
                    absolveButton.setEnabled(false);
                    condemnButton.setEnabled(false);
                }
            });

            condemnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the absolve click and labels the button with the returned condemns
                    // count.
                    Confession c = confessionViewDelegate.condemn(confessionToken);
                    Button b = (Button) v;
                    b.setTypeface(regularTypeface);
                    b.setAlpha(1.0f);
                    b.setText(String.format(Locale.getDefault(), "%d CONDEMN", c.condemns));
                    absolveButton.setEnabled(false);
                    condemnButton.setEnabled(false);
                }
            });

            // sets the comment count on the comments button
            Button commentButton = (Button) convertView.findViewById(R.id.comments_button);
            commentButton.setText(String.format(Locale.getDefault(), "%d COMMENTS",
                    confession.comment_count));
            commentButton.setTypeface(lightTypeface);
            // the button and the whole row open the confession details
            View.OnClickListener showConfessionDetailsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confessionViewDelegate.showConfessionDetails(confessionToken);
                }
            };
            commentButton.setOnClickListener(showConfessionDetailsListener);
            convertView.setOnClickListener(showConfessionDetailsListener);

            // scales down font size on narrow screens
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // widthPixels counts physical pixels, not dp. For example, a 320-pixel-wide display
            // drops all three buttons to 13 sp, while 350 or more keeps the layout's sizes.
            if (metrics.widthPixels < 350) {
                condemnButton.setTextSize(13);
                absolveButton.setTextSize(13);
                commentButton.setTextSize(13);
            }
        }

        return convertView;
    }

    /**
     * Replaces the shared list's contents in place and redraws; passing the adapter's own list
     * would empty it first.
     */
    public void reloadConfessions(ArrayList<Confession> confessions) {
        this.allConfessions.clear();
        this.allConfessions.addAll(confessions);
        this.notifyDataSetChanged();
    }

    /**
     * Implemented by the screen that hosts the list. absolve and condemn must return the updated
     * confession, since its counts feed the button labels.
     */
    public interface ConfessionViewDelegate {
        Confession absolve(String confession_token);

        Confession condemn(String confession_token);

        void showConfessionDetails(String confession_token);
    }

    public ConfessionViewDelegate confessionViewDelegate;
    private ArrayList<Confession> allConfessions;
}
