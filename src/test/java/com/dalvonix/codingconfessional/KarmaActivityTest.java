/*
 * Checks the karma screen: the total, the good and bad percentages, the status, the bar widths and
 * the terms link. It also checks that screens already destroyed no longer follow karma updates.
 * shown() joins the four labels with "|" so one string comparison covers all of them. Karma is
 * seeded by votes and comments from other devices on the app's own confession.
 */
package com.dalvonix.codingconfessional;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class KarmaActivityTest extends AppTestSupport {

    private static String shown(KarmaActivity k) {
        View r = k.getWindow().getDecorView();
        return text(r, R.id.total_karma) + "|" + text(r, R.id.good_label) + "|" + text(r, R.id.bad_label)
                + "|" + text(r, R.id.status);
    }

    private static int width(KarmaActivity k, int id) {
        return k.findViewById(id).getLayoutParams().width;
    }

    @Test
    public void showsStoredKarmaThenServerKarma() throws Exception {
        String me = cookie(DEVICE);
        User.setCookieId(context(), me);
        String token = confess(me, "mine");
        for (String device : new String[] {"a", "b", "c"}) {
            String c = cookie(device);
            // Devices a and b absolve and c condemns, and each adds a comment.
            api("POST", "confession/" + token + (device.equals("c") ? "/condemn" : "/absolve"), "cookie_id", c);
            api("POST", "confession/" + token + "/comment", "cookie_id", c, "comment", "hey");
        }
        // My own vote and comment count for nothing.
        api("POST", "confession/" + token + "/comment", "cookie_id", me, "comment", "self");

        // Only create() is run, so the first check sees the screen before any server reply, with
        // zeroed karma and an empty status.
        KarmaActivity karma = Robolectric.buildActivity(KarmaActivity.class).create().get();
        assertEquals("0|0% Good|0% Bad|", shown(karma));
        // The total 6 equals three votes plus three comments from other devices. Two absolves to
        // one condemn gives 2/3 ≈ 67% good and 1/3 ≈ 33% bad.
        waitUntil(() -> shown(karma).equals("6|67% Good|33% Bad|Saint"));
        // 320px wide at density 1 leaves 284px for the bars.
        assertEquals(190, width(karma, R.id.blue_bar));
        assertEquals(94, width(karma, R.id.red_bar));

        // A new user has none, and both bars keep their 3% minimum.
        User.setCookieId(context(), cookie("new-device"));
        KarmaActivity fresh = Robolectric.buildActivity(KarmaActivity.class).setup().get();
        waitUntil(() -> shown(fresh).equals("0|0% Good|0% Bad|Newcomer"));
        // 3% of 284px is 8.52, which gives 9px for each bar even at 0%.
        assertEquals(9, width(fresh, R.id.blue_bar));
        assertEquals(9, width(fresh, R.id.red_bar));

        clickUp((Toolbar) fresh.findViewById(R.id.karma_toolbar));
        // The toolbar's up arrow finishes the karma screen.
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void termsOpenTheTermsAddress() throws Exception {
        KarmaActivity karma = Robolectric.buildActivity(KarmaActivity.class).setup().get();
        // The TERMS button must start an ACTION_VIEW intent for the terms address.
        assertTrue(clickText(karma.getWindow().getDecorView(), "TERMS"));
        Intent intent = nextStarted(karma);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.karmaboard.example/terms"), intent.getData());
    }

    @Test
    public void closedScreensStopFollowingKarma() throws Exception {
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
        ActivityController<KarmaActivity> karma = Robolectric.buildActivity(KarmaActivity.class).setup();
        Toolbar bar = feed.get().findViewById(R.id.my_toolbar);
        // Both screens have received the server's karma, and the feed's karma item exists, before
        // they are destroyed.
        waitUntil(() -> "Newcomer".equals(User.getKarma(context()).status) && bar.getMenu().findItem(R.id.action_karma) != null);
        MenuItem item = bar.getMenu().findItem(R.id.action_karma);
        feed.pause().stop().destroy();
        karma.pause().stop().destroy();
        // New karma is pushed after both screens are destroyed. The stale menu title and labels
        // prove they no longer react.
        User.updateKarma(context(), new Karma("Saint", 4L, 2L, 0L));
        shadowOf(getMainLooper()).idle();
        assertEquals("0", item.getTitle().toString());
        assertEquals("0|0% Good|0% Bad|Newcomer", shown(karma.get()));
    }
}
