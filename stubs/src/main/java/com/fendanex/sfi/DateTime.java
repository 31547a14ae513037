// Stand-in for the host program Fendanex: its date and time values (SIF). %tc counts milliseconds
// and %td days since 01jan1960 00:00:00, leap seconds ignored.
package com.fendanex.sfi;

import java.time.Duration;
import java.time.LocalDateTime;

public class DateTime {

    private static final LocalDateTime EPOCH = LocalDateTime.of(1960, 1, 1, 0, 0);

    /** The host's value of {@code ldt} in format {@code fmt} (%tc or %td). */
    public static double getSIF(LocalDateTime ldt, String fmt) {
        if (ldt == null) return Missing.getValue();
        if (fmt.startsWith("%td")) return ldt.toLocalDate().toEpochDay() - EPOCH.toLocalDate().toEpochDay();
        return Duration.between(EPOCH, ldt).toMillis();
    }
}
