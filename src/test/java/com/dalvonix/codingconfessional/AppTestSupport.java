package com.dalvonix.codingconfessional;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ConfessionServer;

/** Starts the API stand-in on a free port for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String DEVICE = "device-1";
    protected ConfessionServer server;

    @Before
    public void startServer() throws Exception {
        server = ConfessionServer.start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/");
        // The app's caches are static and would outlive a test.
        resetStatic(User.class, "userInstance");
        resetStatic(ConfessionManager.class, "instance");
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void resetStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Calls the API directly, as another user of the server would. */
    protected JsonObject api(String method, String path, String... params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + server.port() + "/api/v1/" + path + q).openConnection();
        c.setRequestMethod(method);
        try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    protected String cookie(String device) throws Exception {
        return api("GET", "cookie", "device_id", device).get("cookie_id").getAsString();
    }

    protected String confess(String cookie, String body) throws Exception {
        return api("POST", "confession", "body", body, "cookie_id", cookie)
                .getAsJsonObject("confession").get("token").getAsString();
    }

    /** Starts the feed and waits for its first page of the New tab. */
    protected FeedActivity startFeed() throws Exception {
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        waitUntil(() -> list(feed).getAdapter().getCount() > 0);
        return feed;
    }

    protected static ListView list(Activity a) {
        return a.findViewById(R.id.confession_list);
    }

    /** The row view of a list item, bound by the app's adapter. */
    protected static View row(Activity a, int position) {
        ListView l = list(a);
        return l.getAdapter().getView(position, null, l);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks the view that shows this text, such as a button wired with android:onClick. */
    protected static boolean clickText(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** Taps the toolbar's up arrow. */
    protected static void clickUp(Toolbar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    /** Waits for a dialog to show and returns it. */
    protected static AlertDialog latestDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the dialog's fields (view id, text, ...) and presses its Post button. */
    protected static void post(AlertDialog d, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }
}
