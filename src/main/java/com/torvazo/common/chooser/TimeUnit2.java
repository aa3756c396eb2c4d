/*
 * Time units in milliseconds, each derived from the previous one; MONTHS assumes 30 days and YEARS
 * 360 days, not calendar lengths.
 */
package com.torvazo.common.chooser;

public enum TimeUnit2 {

    MILLIS(1),
    SECONDS(MILLIS.millis * 1000),
    MINUTES(SECONDS.millis * 60),
    HOURS(MINUTES.millis * 60),
    DAYS(HOURS.millis * 24),
    MONTHS(DAYS.millis * 30),
    YEARS(MONTHS.millis * 12);

    public long millis;

    TimeUnit2(long millis) {
        this.millis = millis;
    }

}
