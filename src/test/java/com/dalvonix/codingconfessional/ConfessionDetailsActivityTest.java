/*
 * Drives the confession details screen against the ConfessionServer that AppTestSupport starts for
 * each test. Each test first writes confessions, votes and comments straight through the API as a
 * second device. It then reaches the screen the way a user does: it starts the feed, clicks its
 * first row and builds ConfessionDetailsActivity from the intent that click started. The app
 * delivers network results on the main looper, so any check that depends on a fetch runs inside
 * waitUntil. The fields other and token are set by openWithComment, or by a test itself, before
 * they are read.
 */
package com.dalvonix.codingconfessional;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ConfessionDetailsActivityTest extends AppTestSupport {
    private String other;
    private String token;

    /** Opens the details of the feed's newest confession, as a tap on its row does. */
    private ConfessionDetailsActivity open() throws Exception {
        // startFeed returns only once the New tab has its first page, so row 0 is the newest
        // confession. Building the details activity from nextStarted(feed) means the TOKEN extra
        // comes from the app's own click handling, not from the test.
        FeedActivity feed = startFeed();
        row(feed, 0).performClick();
        return Robolectric.buildActivity(ConfessionDetailsActivity.class, nextStarted(feed)).setup().get();
    }

    private ConfessionDetailsActivity openWithComment() throws Exception {
        // The seed data is written as a separate device, so the confession and its comment belong
        // to someone other than the app's DEVICE.
        other = cookie("other-device");
        token = confess(other, "I deploy on Fridays");
        api("POST", "confession/" + token + "/comment", "cookie_id", other, "name", "Ann", "comment", "brave");
        ConfessionDetailsActivity details = open();
        // Comments arrive after the screen opens, so tests built on this helper start only once
        // the one seeded comment is drawn.
        waitUntil(() -> comments(details).getChildCount() == 1);
        return details;
    }

    private static LinearLayout comments(ConfessionDetailsActivity details) {
        return details.findViewById(R.id.comment_list);
    }

    private static int visibility(ConfessionDetailsActivity details, int id) {
        return details.findViewById(id).getVisibility();
    }

    @Test
    public void showsConfessionAndFetchedComments() throws Exception {
        other = cookie("other-device");
        token = confess(other, "I deploy on Fridays");
        api("POST", "confession/" + token + "/absolve", "cookie_id", other);
        api("POST", "confession/" + token + "/comment", "cookie_id", other, "name", "Ann", "comment", "brave");
        // A comment with an empty name, which the screen later shows as "Anonymous".
        api("POST", "confession/" + token + "/comment", "cookie_id", other, "name", "", "comment", "why");
        ConfessionDetailsActivity details = open();
        assertEquals("I deploy on Fridays", text(details.getWindow().getDecorView(), R.id.confession_body));
        // The confession was posted moments before, so the relative time reads "just now".
        assertEquals("just now", text(details.getWindow().getDecorView(), R.id.confession_posted_at));
        // The counts come from the server: the other device's single absolve, and no condemn.
        assertEquals("1 ABSOLVE", text(details.getWindow().getDecorView(), R.id.absolve_button));
        assertEquals("0 CONDEMN", text(details.getWindow().getDecorView(), R.id.condemn_button));

        // Once rows exist, the spinner and the no-comments label must both be hidden.
        waitUntil(() -> comments(details).getChildCount() == 2);
        assertEquals(View.GONE, visibility(details, R.id.loading_comments_spinner));
        assertEquals(View.GONE, visibility(details, R.id.no_comments_label));
        assertEquals("Ann", text(comments(details).getChildAt(0), R.id.comment_name));
        assertEquals("brave", text(comments(details).getChildAt(0), R.id.comment_body));
        assertEquals("Anonymous", text(comments(details).getChildAt(1), R.id.comment_name));

        // A second visit draws the cached comments without waiting for a fetch.
        ConfessionDetailsActivity again = Robolectric.buildActivity(ConfessionDetailsActivity.class,
                details.getIntent()).setup().get();
        // This is asserted right after setup, with no waitUntil, so the two rows can only come
        // from what the first visit cached.
        assertEquals(2, comments(again).getChildCount());

        clickUp((Toolbar) details.findViewById(R.id.my_toolbar));
        // The toolbar's up arrow must finish the activity.
        assertTrue(details.isFinishing());
    }

    @Test
    public void tokenMissingFromCacheClosesScreen() {
        // No feed was loaded in this test, so the app knows no confession with this token and the
        // screen finishes during setup.
        Intent intent = new Intent(context(), ConfessionDetailsActivity.class).putExtra("TOKEN", "gone");
        assertTrue(Robolectric.buildActivity(ConfessionDetailsActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void confessionWithoutCommentsShowsLabel() throws Exception {
        confess(cookie("other-device"), "quiet one");
        ConfessionDetailsActivity details = open();
        // The label shows only after the fetch returns an empty list, so the test waits for it
        // before checking that the list and spinner are hidden.
        waitUntil(() -> visibility(details, R.id.no_comments_label) == View.VISIBLE);
        assertEquals(View.GONE, visibility(details, R.id.comment_list));
        assertEquals(View.GONE, visibility(details, R.id.loading_comments_spinner));
    }

    @Test
    public void votingCountsAtOnceAndReachesServer() throws Exception {
        ConfessionDetailsActivity details = openWithComment();
        View root = details.getWindow().getDecorView();
        root.findViewById(R.id.condemn_button).performClick();
        // Checked right after the click, without running the looper, so the new count and the
        // disabled buttons are drawn before any reply arrives.
        assertEquals("1 CONDEMN", text(root, R.id.condemn_button));
        assertFalse(root.findViewById(R.id.absolve_button).isEnabled());
        assertFalse(root.findViewById(R.id.condemn_button).isEnabled());
        // The test polls the API until the server records the condemn. BooleanSupplier cannot
        // throw checked exceptions, so the api call's exceptions are wrapped.
        waitUntil(() -> {
            try {
                return api("GET", "confession/" + token).get("condemns").getAsInt() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void reportAsksFirstAndSendsOnlyOnYes() throws Exception {
        ConfessionDetailsActivity details = openWithComment();
        Toolbar bar = details.findViewById(R.id.my_toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_report, 0);
        AlertDialog ask = latestDialog();
        assertEquals("Report this confession as inappropriate?", text(ask.getWindow().getDecorView(), android.R.id.message));
        // Pressing No must send nothing. The looper is idled and the test sleeps 200 ms to give a
        // stray request time to arrive before it checks for zero reports and no toast.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(0, server.reportCount(token));
        assertNull(ShadowToast.getLatestToast());

        bar.getMenu().performIdentifierAction(R.id.action_report, 0);
        // Pressing Yes must show the thanks toast, and the server must then count exactly one
        // report.
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Thanks! This confession has been reported.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> server.reportCount(token) == 1);
    }

    @Test
    public void postedCommentJoinsListAndCount() throws Exception {
        ConfessionDetailsActivity details = openWithComment();
        details.findViewById(R.id.action_button).performClick();
        // The dialog's name and comment boxes are filled, then Post is pressed.
        post(latestDialog(), R.id.name_box, "Bo", R.id.new_comment_box, "same");
        waitUntil(() -> comments(details).getChildCount() == 2);
        assertEquals("same", text(comments(details).getChildAt(1), R.id.comment_body));
        // One seeded comment plus one posted comment gives 2 in the cached Confession's count, as
        // well as in the server's list.
        assertEquals(2, (int) ConfessionManager.get(token).comment_count);
        assertEquals(2, api("GET", "confession/" + token + "/comments").getAsJsonArray("comments").size());

        // The menu's reply item opens the same box; an empty comment shows the server's refusal.
        ((Toolbar) details.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.action_reply, 0);
        post(latestDialog(), R.id.name_box, "Bo", R.id.new_comment_box, "");
        // An empty comment is refused by the server, and its message appears in a new dialog while
        // the drawn list stays at two.
        assertEquals("Your comment is empty.", text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(2, comments(details).getChildCount());
    }

    @Test
    public void pullToRefreshReloadsConfessionWithComments() throws Exception {
        ConfessionDetailsActivity details = openWithComment();
        // A third device absolves and comments after the screen opened. The screen shows neither
        // until a refresh.
        String third = cookie("third-device");
        api("POST", "confession/" + token + "/absolve", "cookie_id", third);
        api("POST", "confession/" + token + "/comment", "cookie_id", third, "name", "", "comment", "late");
        // onRefresh is the callback the pull gesture triggers; calling it directly reloads without
        // a swipe.
        details.onRefresh();
        waitUntil(() -> comments(details).getChildCount() == 2);
        assertEquals("Anonymous", text(comments(details).getChildAt(1), R.id.comment_name));
        // The absolve count goes from 0 to 1, so the refresh reloaded the confession itself as
        // well as its comments.
        assertEquals("1 ABSOLVE", text(details.getWindow().getDecorView(), R.id.absolve_button));
    }
}
