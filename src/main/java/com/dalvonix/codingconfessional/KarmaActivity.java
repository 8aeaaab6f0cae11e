/*
 * Shows the user's karma as a total, good and bad percentages, a status line and two bars sized by
 * those percentages. onCreate registers a local receiver for User.KARMA_UPDATED, paints the karma
 * User already holds, then asks Api for a fresh value. Each KARMA_UPDATED broadcast, such as the
 * one User.updateKarma sends, repaints the screen through updateKarma. onDestroy unregisters the
 * receiver, so it only listens while the activity exists.
 */
package com.dalvonix.codingconfessional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class KarmaActivity extends AppCompatActivity {
    /**
     * Runs on each KARMA_UPDATED local broadcast and ignores the intent, re-reading karma from
     * User, because User.updateKarma sends the broadcast with no extras.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateKarma();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karma);

        Toolbar toolbar = (Toolbar) findViewById(R.id.karma_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        // SRC_ATOP keeps the arrow's shape but paints it white against the toolbar.
        upArrow.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered before getKarmaUpdate runs, so any update that the request triggers reaches
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(User.KARMA_UPDATED));

        // The fonts are set once here, while updateKarma only changes text and sizes, so it can
        // run many times.
        initStyle();
        updateKarma();
        getKarmaUpdate();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep a
        // reference to this destroyed activity and keep calling it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void initStyle() {
        Typeface muliLight = Typeface.createFromAsset(getAssets(), "fonts/Muli-Light.ttf");
        Typeface oswaldLightItalic = Typeface.createFromAsset(getAssets(), "fonts/Oswald-LightItalic.ttf");
        Typeface oswald = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.karma_toolbar);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.karma_title);
        mTitle.setTypeface(muliLight);

        TextView totalKarma = (TextView) findViewById(R.id.total_karma);
        totalKarma.setTypeface(oswaldLightItalic);

        TextView status = (TextView) findViewById(R.id.status);
        status.setTypeface(oswald);
    }

    private void updateKarma() {
        // Returns the in-memory karma, or one built from preferences with zero counts and an empty
        // status before any update arrives.
        Karma karma = User.getKarma(getBaseContext());
        TextView totalKarma = (TextView) findViewById(R.id.total_karma);
        totalKarma.setText(String.format(Locale.getDefault(), "%d", karma.totalKarma()));
        Long goodPercent = karma.getGoodPercent();
        TextView good = (TextView) findViewById(R.id.good_label);
        good.setText(String.format(Locale.getDefault(), "%d%% Good", goodPercent));
        Long badPercent = karma.getBadPercent();
        TextView bad = (TextView) findViewById(R.id.bad_label);
        bad.setText(String.format(Locale.getDefault(), "%d%% Bad", badPercent));
        TextView status = (TextView) findViewById(R.id.status);
        status.setText(karma.status);

        final DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
        // Usable width is the screen width minus 36dp, converted to pixels through density; for
        // example, 1080px at density 3 gives 1080 - 108 = 972px.
        final double screenTotalWidth = (displayMetrics.widthPixels - 36.0 * displayMetrics.density);
        final View goodBar = findViewById(R.id.blue_bar);
        final View badBar = findViewById(R.id.red_bar);

        // The percent is clamped to 3..97 so neither bar vanishes or fills the row; with 972px,
        // 50% gives 486px and 1% is raised to 3%, so 0.03 * 972 = 29.16, which rounds to 29px.
        goodBar.getLayoutParams().width = (int) Math.round((Math.max(Math.min(goodPercent, 97f), 3f) / (100f)) * screenTotalWidth);
        badBar.getLayoutParams().width = (int) Math.round((Math.max(Math.min(badPercent, 97f), 3f) / (100f)) * screenTotalWidth);
    }

    private void getKarmaUpdate() {
        // The cookie is null if none was ever stored, and it is passed on to Api unchanged.
        String userCookie = User.getCookieId(getBaseContext());
        Api.getKarma(getBaseContext(), userCookie);
    }

    public void showTerms(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.karmaboard.example/terms"));
        startActivity(browserIntent);
    }
}
