// Stand-in for the host program Fendanex: host date values (%tc: ms since 01jan1960 00:00:00,
// %td: days since 01jan1960) to Java dates.
package com.fendanex.sfi;

import java.time.LocalDateTime;

public class DateTime {

    private static final LocalDateTime EPOCH = LocalDateTime.of(1960, 1, 1, 0, 0);

    public static LocalDateTime getLocalDateTime(double value, String fmt) throws SIFDateTimeException {
        if (Missing.isMissing(value)) throw new SIFDateTimeException("missing value");
        if (fmt != null && fmt.startsWith("%tc")) return EPOCH.plusNanos(Math.round(value) * 1_000_000L);
        if (fmt != null && fmt.startsWith("%td")) return EPOCH.plusDays((long) Math.floor(value));
        throw new SIFDateTimeException("format " + fmt + " is not a date format");
    }
}
