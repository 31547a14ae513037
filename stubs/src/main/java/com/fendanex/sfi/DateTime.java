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

    /** The date and time of the host's value {@code value} in format {@code fmt} (%tc or %td). */
    public static LocalDateTime getLocalDateTime(double value, String fmt) throws SIFDateTimeException {
        if (Missing.isMissing(value)) throw new SIFDateTimeException("missing value");
        if (fmt != null && (fmt.startsWith("%tc") || fmt.startsWith("%-tc"))) return EPOCH.plusNanos(Math.round(value) * 1_000_000L);
        if (fmt != null && (fmt.startsWith("%td") || fmt.startsWith("%-td"))) return EPOCH.plusDays((long) Math.floor(value));
        throw new SIFDateTimeException("format " + fmt + " is not a date format");
    }
}
