/*
 * Holds a user's good, bad and neutral karma counts and derives a total and good/bad percentages
 * from them.
 */
package com.dalvonix.codingconfessional;

public class Karma {
    public String status;
    public Long good;
    public Long bad;
    public Long neutral;

    public Karma(String status, Long good, Long bad, Long neutral) {
        this.status = status;
        this.good = good;
        this.bad = bad;
        this.neutral = neutral;
    }

    public Long totalKarma() {
        return good + bad + neutral;
    }

    public Long getGoodPercent() {
        Long total = good + bad;
        if(total <= 0) return 0L;
        // For example, good 3 and bad 1 gives round(75.0) = 75.
        return (long) Math.round(((float)good) / ((float)total) * 100);
    }

    public Long getBadPercent() {
        if(bad <= 0) return 0L;
        // This is the rest of 100 after the good share, but 0 when there are no bad votes.
        return 100 - getGoodPercent();
    }
}
