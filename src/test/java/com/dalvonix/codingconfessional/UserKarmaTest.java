package com.dalvonix.codingconfessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserKarmaTest extends AppTestSupport {

    @Test
    public void karmaPercentsIgnoreNeutralAndRound() {
        Karma k = new Karma("", 3L, 1L, 5L);
        assertEquals(9L, (long) k.totalKarma());
        assertEquals(75L, (long) k.getGoodPercent());
        assertEquals(25L, (long) k.getBadPercent());
        Karma third = new Karma("", 1L, 2L, 0L);
        assertEquals(33L, (long) third.getGoodPercent());
        assertEquals(67L, (long) third.getBadPercent());
        Karma none = new Karma("", 0L, 0L, 4L);
        assertEquals(0L, (long) none.getGoodPercent());
        assertEquals(0L, (long) none.getBadPercent());
        Karma allGood = new Karma("", 2L, 0L, 0L);
        assertEquals(100L, (long) allGood.getGoodPercent());
        assertEquals(0L, (long) allGood.getBadPercent());
    }

    @Test
    public void cookieIsStoredAndReadBackAfterRestart() throws Exception {
        assertNull(User.getCookieId(context()));
        User.setCookieId(context(), "abc");
        resetStatic(User.class, "userInstance");
        assertEquals("abc", User.getCookieId(context()));
    }

    @Test
    public void karmaIsStoredBroadcastAndReadBackAfterRestart() throws Exception {
        Karma empty = User.getKarma(context());
        assertEquals("", empty.status);
        assertEquals(0L, (long) empty.totalKarma());

        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        }, new IntentFilter(User.KARMA_UPDATED));
        User.updateKarma(context(), new Karma("Saint", 4L, 1L, 2L));
        waitUntil(() -> received.size() == 1);

        resetStatic(User.class, "userInstance");
        Karma k = User.getKarma(context());
        assertEquals("Saint", k.status);
        assertEquals(4L, (long) k.good);
        assertEquals(1L, (long) k.bad);
        assertEquals(2L, (long) k.neutral);
    }
}
