/*
 * Drives the feed screen against the local ConfessionServer. It covers cookie set-up, the three
 * sort tabs, paging, refresh, posting, voting and navigation to other screens. Content is seeded
 * through the API as other devices, while the app runs as DEVICE. The list is read through
 * bodies(), which keeps only the adapter's Confession items in their order. Results that arrive
 * over the network are awaited with waitUntil. Scroll positions are read only after the main
 * looper has been idled for 100 ms, so the list has laid out the selection.
 */
package com.dalvonix.codingconfessional;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FeedActivityTest extends AppTestSupport {

    /**
     * The adapter can hold items that are not Confessions, such as footers or markers, so these
     * are skipped and only confession bodies are collected, in adapter order.
     */
    private static List<String> bodies(FeedActivity feed) {
        List<String> out = new ArrayList<>();
        ListView l = list(feed);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object item = l.getAdapter().getItem(i);
            if (item instanceof Confession) out.add(((Confession) item).body);
        }
        return out;
    }

    private static RadioGroup tabs(FeedActivity feed) {
        return feed.findViewById(R.id.tabs);
    }

    @Test
    public void firstStartFetchesAndStoresCookieThenLaterStartReusesIt() throws Exception {
        String other = cookie("other-device");
        confess(other, "I never write tests");
        FeedActivity feed = startFeed();
        // The test expects the server to return the same cookie for the same device id, so this
        // one should equal the cookie the app fetched and stored under COOKIE_ID.
        String cookie = cookie(DEVICE);
        assertEquals(cookie, context().getSharedPreferences("USER_PREFERENCES", 0).getString("COOKIE_ID", null));
        // The karma asked for after the cookie was stored.
        waitUntil(() -> "Newcomer".equals(User.getKarma(context()).status));
        assertEquals(List.of("I never write tests"), bodies(feed));
        // The theme's monospace family draws rows in the face FontsOverride put in its place.
        assertSame(Typeface.MONOSPACE, ((TextView) row(feed, 0).findViewById(R.id.confession_body)).getTypeface());

        // A later start on another device id keeps the stored cookie and asks for no new one.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        // Clearing the cached User forces the next start to read the cookie from preferences
        // instead of memory.
        resetStatic(User.class, "userInstance");
        FeedActivity again = startFeed();
        assertEquals(cookie, User.getCookieId(again));
        // The server gives device-2 a different cookie, so the equal cookie above can only have
        // come from storage.
        assertFalse(api("GET", "cookie", "device_id", "device-2").get("cookie_id").getAsString().equals(cookie));
    }

    @Test
    public void tabsLoadTheirSortOnceThenShowFromMemory() throws Exception {
        String other = cookie("other-device");
        for (int i = 0; i < 2; i++) confess(other, "filler " + i);
        confess(other, "old but hot");
        String hot = confess(other, "old and hot");
        confess(other, "newest");
        api("POST", "confession/" + hot + "/absolve", "cookie_id", other);
        // The New tab lists newest first. Only "old and hot" has an absolve, and the Hot tab is
        // expected to put it on top.
        List<String> newest = List.of("newest", "old and hot", "old but hot", "filler 1", "filler 0");
        FeedActivity feed = startFeed();
        assertEquals(newest, bodies(feed));
        // The list is scrolled to position 2 so the test can later check that the New tab restores
        // this place.
        list(feed).setSelection(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        feed.findViewById(R.id.hot_btn).performClick();
        waitUntil(() -> bodies(feed).size() == 5 && bodies(feed).get(0).equals("old and hot"));
        // A freshly loaded tab starts at the top, not at the scroll position of the previous tab.
        assertEquals(0, list(feed).getFirstVisiblePosition());
        feed.findViewById(R.id.rand_btn).performClick();
        // Only the count is checked for this tab.
        waitUntil(() -> bodies(feed).size() == 5);

        // Back on New, the tab is drawn from memory: a confession posted since is not fetched.
        confess(other, "posted meanwhile");
        feed.findViewById(R.id.new_btn).performClick();
        // This is asserted straight after the click, with no wait, so the list must come from
        // memory. "posted meanwhile" is missing because no fetch happened.
        assertEquals(newest, bodies(feed));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Returning to New also restores the scroll position saved there.
        assertEquals(2, list(feed).getFirstVisiblePosition());
    }

    @Test
    public void confessionsWithPhotoAreLeftOut() throws Exception {
        // A second server answers every /api/v1/feed/ path with one fixed page of two confessions,
        // one of them with a photo field. Every other path gets success false.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().startsWith("/api/v1/feed/")
                    ? "{\"success\":true,\"sort\":\"new\",\"page\":0,\"next_page\":false,\"confessions\":["
                    + "{\"token\":\"a\",\"body\":\"text\",\"absolves\":0,\"condemns\":0,\"user_absolved\":false,"
                    + "\"user_condemned\":false,\"comment_count\":0},"
                    + "{\"token\":\"b\",\"body\":\"picture\",\"photo\":\"p.jpg\",\"absolves\":0,\"condemns\":0,"
                    + "\"user_absolved\":false,\"user_condemned\":false,\"comment_count\":0}]}"
                    : "{\"success\":false,\"error\":\"no\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        photos.start();
        try {
            System.setProperty("api.url", "http://127.0.0.1:" + photos.getAddress().getPort() + "/");
            // With a cookie already stored, the start can go straight to the feed request; a
            // cookie request would fail here.
            User.setCookieId(context(), "stored");
            FeedActivity feed = startFeed();
            assertEquals(List.of("text"), bodies(feed));
            // The photo confession is missing from the list and from ConfessionManager's cache.
            assertNull(ConfessionManager.get("b"));
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            photos.stop(0);
        }
    }

    @Test
    public void pullToRefreshReloadsFirstPage() throws Exception {
        String other = cookie("other-device");
        confess(other, "first");
        FeedActivity feed = startFeed();
        confess(other, "second");
        // onRefresh reloads page 0, which now starts with the confession posted after the first
        // load.
        feed.onRefresh();
        waitUntil(() -> bodies(feed).size() == 2);
        assertEquals(List.of("second", "first"), bodies(feed));
    }

    @Test
    public void loadMoreAppendsNextPageUntilTheLast() throws Exception {
        String other = cookie("other-device");
        for (int i = 1; i <= 7; i++) confess(other, "c" + i);
        FeedActivity feed = startFeed();
        // Seven confessions with five on the first page. The single footer view is the load-more
        // row.
        assertEquals(List.of("c7", "c6", "c5", "c4", "c3"), bodies(feed));
        assertEquals(1, list(feed).getFooterViewsCount());
        list(feed).setSelection(5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        int shown = list(feed).getFirstVisiblePosition();
        // The list is scrolled down before paging, so the test can later check that appending
        // keeps this place.
        assertTrue(shown > 0);

        // A failed page leaves the button to ask for the same page again.
        String api = System.getProperty("api.url");
        // The socket is bound to a free port and closed when the try ends, so the API address
        // points at a port that refuses connections and the next page request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        list(feed).findViewById(R.id.load_more_button).performClick();
        // After the failure the load-more button shows again, ready to ask for the same page.
        waitUntil(() -> list(feed).findViewById(R.id.load_more_button).getVisibility() == View.VISIBLE);
        System.setProperty("api.url", api);

        list(feed).findViewById(R.id.load_more_button).performClick();
        waitUntil(() -> bodies(feed).size() == 7);
        assertEquals(List.of("c7", "c6", "c5", "c4", "c3", "c2", "c1"), bodies(feed));
        // The second page holds the last two confessions. The footer is removed because no further
        // page remains.
        assertEquals(0, list(feed).getFooterViewsCount());
        // The list keeps the place it was scrolled to.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(shown, list(feed).getFirstVisiblePosition());
    }

    @Test
    public void postedConfessionGoesOnTopOfNewTab() throws Exception {
        confess(cookie("other-device"), "older");
        FeedActivity feed = startFeed();
        // Switching to Hot first means the post below must also bring the New tab back.
        feed.findViewById(R.id.hot_btn).performClick();
        waitUntil(() -> !bodies(feed).isEmpty());

        assertTrue(clickText(feed.getWindow().getDecorView(), "CONFESS"));
        AlertDialog box = latestDialog();
        // The confession dialog fragment was added under the empty tag.
        ConfessionBoxDialogFrag frag = (ConfessionBoxDialogFrag) feed.getSupportFragmentManager().findFragmentByTag("");
        post(box, R.id.new_confession_box, "I force-pushed");
        assertEquals("I force-pushed", frag.getConfessionText());
        waitUntil(() -> bodies(feed).size() == 2);
        // After posting, the New tab is checked and the new confession sits above the older one;
        // the server's page 0 agrees.
        assertEquals(R.id.new_btn, tabs(feed).getCheckedRadioButtonId());
        assertEquals(List.of("I force-pushed", "older"), bodies(feed));
        assertEquals("I force-pushed", api("GET", "feed/new", "page", "0")
                .getAsJsonArray("confessions").get(0).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void emptyConfessionShowsServerErrorAndLeavesList() throws Exception {
        confess(cookie("other-device"), "older");
        FeedActivity feed = startFeed();
        clickText(feed.getWindow().getDecorView(), "CONFESS");
        post(latestDialog(), R.id.new_confession_box, "");
        // The server's refusal of an empty confession appears in a new dialog, and the feed keeps
        // its single row.
        assertEquals("Your confession is empty.", text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(List.of("older"), bodies(feed));
    }

    @Test
    public void votingFromRowCountsAtOnceAndReachesServer() throws Exception {
        String other = cookie("other-device");
        confess(other, "b");
        // "a" is posted last, so it is row 0 and "b" is row 1.
        confess(other, "a");
        FeedActivity feed = startFeed();
        View first = row(feed, 0);
        first.findViewById(R.id.absolve_button).performClick();
        // The count and the disabled buttons change at once on click, before any reply.
        assertEquals("1 ABSOLVE", text(first, R.id.absolve_button));
        assertFalse(first.findViewById(R.id.absolve_button).isEnabled());
        assertFalse(first.findViewById(R.id.condemn_button).isEnabled());
        View second = row(feed, 1);
        second.findViewById(R.id.condemn_button).performClick();
        assertEquals("1 CONDEMN", text(second, R.id.condemn_button));

        String me = cookie(DEVICE);
        waitUntil(() -> {
            try {
                // The feed is requested with the app's own cookie, so the user_absolved and
                // user_condemned flags describe the app's votes.
                JsonObject page = api("GET", "feed/new", "page", "0", "cookie_id", me);
                JsonObject a = page.getAsJsonArray("confessions").get(0).getAsJsonObject();
                JsonObject b = page.getAsJsonArray("confessions").get(1).getAsJsonObject();
                return a.get("absolves").getAsInt() == 1 && a.get("user_absolved").getAsBoolean()
                        && b.get("condemns").getAsInt() == 1 && b.get("user_condemned").getAsBoolean();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A new start shows the votes the server kept, with the buttons disabled.
        View again = row(startFeed(), 0);
        assertEquals("1 ABSOLVE", text(again, R.id.absolve_button));
        assertFalse(again.findViewById(R.id.condemn_button).isEnabled());
    }

    @Test
    public void rowAndCommentsButtonOpenDetailsWithToken() throws Exception {
        String token = confess(cookie("other-device"), "open me");
        FeedActivity feed = startFeed();
        View row = row(feed, 0);
        row.performClick();
        Intent intent = nextStarted(feed);
        assertEquals(ConfessionDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(token, intent.getStringExtra("TOKEN"));
        // Both a click on the row and its comments button start the details screen with the same
        // TOKEN.
        row.findViewById(R.id.comments_button).performClick();
        assertEquals(token, nextStarted(feed).getStringExtra("TOKEN"));
    }

    @Test
    public void karmaItemShowsServerKarmaAndOpensKarmaScreen() throws Exception {
        String me = cookie(DEVICE);
        String other = cookie("other-device");
        String token = confess(me, "judge me");
        // Another device gives DEVICE's confession one absolve and one comment, which the
        // toolbar's karma item shows as 2.
        api("POST", "confession/" + token + "/absolve", "cookie_id", other);
        api("POST", "confession/" + token + "/comment", "cookie_id", other, "name", "", "comment", "hm");
        FeedActivity feed = startFeed();
        Toolbar bar = feed.findViewById(R.id.my_toolbar);
        // The karma item may not exist yet when the menu is first built, so the wait checks that
        // it exists before reading its title.
        waitUntil(() -> bar.getMenu().findItem(R.id.action_karma) != null
                && "2".contentEquals(bar.getMenu().findItem(R.id.action_karma).getTitle()));

        MenuItem karma = bar.getMenu().findItem(R.id.action_karma);
        bar.getMenu().performIdentifierAction(karma.getItemId(), 0);
        assertEquals(KarmaActivity.class.getName(), nextStarted(feed).getComponent().getClassName());
    }
}
