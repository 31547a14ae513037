/*
 * Static helpers that check and normalize options before a data request is built, and that map
 * series ids to variable names and back. Short forms of sort keys, frequencies and aggregation
 * specs are expanded to canonical values, and the check methods return 0 to accept or 198 to
 * reject. Dates in several input styles are normalized to yyyy-MM-dd by trying one parser after
 * another, and are compared either in that form or as compact yyyyMMdd. The naming helpers share
 * one convention: makeSeriesIDS swaps unusable ids for _VAR_n names by position, and remapSeries
 * and reprocessFreq depend on that same position-for-position pairing to map results back. No
 * state is kept between calls, except the API key read through Scalar or Preference.
 */
package com.fendanex.plugins.fred;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import com.fendanex.sfi.util.Preference;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StrUtil
{
    // removeQuotes
    public static String removeQuotes(String src)
    {
        String res = null;
        int nlen = 0;

        // Trimming comes before the quote test, so the input ' "abc" ' becomes abc; a string
        // quoted at only one end is returned trimmed but otherwise unchanged.
        res = src.trim();
        nlen = res.length();
        // A blank input stops here, before charAt(0) is read on an empty string.
        if (nlen == 0)
            return res;
        // omit "
        if( res.charAt(0) == '\"' && res.charAt(nlen-1) == '\"' ) {
            res = res.substring(1,nlen-1);
        }
        return res;
    }

    // return 198 if the search type is invalid, otherwise 0
    public static int checkSearchType(String type)
    {
        String lower = null;

        // Lowercasing first makes the check case-insensitive, so "Full_Text" is accepted.
        lower = type.toLowerCase();
        if( lower.equals("full_text")|| lower.equals("series_id") == true )
            return 0;
        else
            return 198;
    }

    // expand an abbreviated order_by value to its full name
    public static String getOrderByInAbbr(String order_by)
    {
        // Matching is exact and case-sensitive against the listed short forms only; for example
        // "freq" becomes "frequency", but "fre" and "FREQ" are not expanded.
        if(order_by.equals("id") || order_by.equals("series_id") == true)
            return "series_id";

        if(order_by.equals("freq") || order_by.equals("frequ")
            || order_by.equals("freque") || order_by.equals("frequen")
            || order_by.equals("frequenc") || order_by.equals("frequency") == true)
            return "frequency";

        if(order_by.equals("seas") || order_by.equals("seaso") || order_by.equals("season")
            || order_by.equals("seasona") || order_by.equals("seasonal")
            || order_by.equals("seasonala") || order_by.equals("seasonalad")
            || order_by.equals("seasonaladj") || order_by.equals("seasonal_adjustment") == true)
            return "seasonal_adjustment";

        if(order_by.equals("lastup") || order_by.equals("lastupd")
            || order_by.equals("lastupda") || order_by.equals("lastupdat")
            || order_by.equals("lastupdate") || order_by.equals("lastupdated")
            || order_by.equals("last_updated") == true)
            return "last_updated";

        if(order_by.equals("obss") || order_by.equals("obsst") || order_by.equals("obssta")
            || order_by.equals("obsstar") || order_by.equals("obsstart")
            || order_by.equals("observation_start") == true)
            return "observation_start";

        if(order_by.equals("obse") || order_by.equals("obsen") || order_by.equals("obsend")
            || order_by.equals("observation_end") == true)
            return "observation_end";

        if(order_by.equals("pop") || order_by.equals("popu") || order_by.equals("popul")
            || order_by.equals("popula") || order_by.equals("popular") || order_by.equals("populari")
            || order_by.equals("popularit") || order_by.equals("popularity") == true)
            return "popularity";

        // Keys with no short form, such as "title", and unknown keys are returned unchanged, so
        // checkOrderby still has to decide whether the result is allowed.
        return order_by;
    }

    // return 198 if order_by is not allowed for the given type, otherwise 0
    public static int checkOrderby(String order_by, int type)
    {
        // Each type value selects its own list of allowed sort keys; the keys must already be in
        // full form, as produced by getOrderByInAbbr.
        if (type == 1)
        {
            if( order_by.equals("series_id") || order_by.equals("title")
             || order_by.equals("units") || order_by.equals("frequency")
             || order_by.equals("seasonal_adjustment") || order_by.equals("realtime_start")
             || order_by.equals("realtime_end") || order_by.equals("last_updated")
             || order_by.equals("observation_start") || order_by.equals("observation_end")
             || order_by.equals("popularity") == true )
                return 0;
            else
                return 198;
        }
        else if (type == 2)
        {
            if( order_by.equals("release_id") || order_by.equals("name")
                || order_by.equals("press_release") || order_by.equals("realtime_start")
                || order_by.equals("realtime_end") == true)
                return 0;
            else
                return 198;
        }
        else if (type == 3)
        {
            if( order_by.equals("search_rank") || order_by.equals("series_id")
                || order_by.equals("title") || order_by.equals("units")
                || order_by.equals("frequency") || order_by.equals("seasonal_adjustment")
                || order_by.equals("realtime_start") || order_by.equals("realtime_end")
                || order_by.equals("last_updated") || order_by.equals("observation_start")
                || order_by.equals("observation_end") || order_by.equals("popularity") == true )
                return 0;
            else
                return 198;
        }
        else if (type == 4)
        {
            if( order_by.equals("source_id") || order_by.equals("name")
                || order_by.equals("realtime_start") || order_by.equals("realtime_end") == true )
                return 0;
            else
                return 198;
        }
        else if (type == 5)
        {
            if( order_by.equals("series_count") || order_by.equals("popularity")
                || order_by.equals("created") || order_by.equals("name")
                || order_by.equals("group_id") == true)
                return 0;
            else
                return 198;
        }
        else
        {
            // This final list applies to every type other than 1 to 5, including 0 and negative
            // values.
            if( order_by.equals("release_id") || order_by.equals("release_date")
                || order_by.equals("release_name") == true )
                return 0;
            else
                return 198;
        }
    }

    // map a frequency abbreviation to its display name, or "" if unknown
    public static String getUpperFrequency(String frequency)
    {
        String freq = null;

        // Lowercasing lets "M" or "Monthly" map to "Monthly"; the full names are matched in
        // lowercase, spaces included.
        freq = frequency.toLowerCase();
        if( freq.equals("d") || freq.equals("daily") == true )
            return "Daily";

        if( freq.equals("w") || freq.equals("weekly") == true )
            return "Weekly";

        if( freq.equals("bw") || freq.equals("biweekly") == true )
            return "Biweekly";

        if( freq.equals("m") || freq.equals("monthly") == true )
            return "Monthly";

        if( freq.equals("q") || freq.equals("quarterly") == true )
            return "Quarterly";

        if( freq.equals("sa") || freq.equals("semiannually") == true )
            return "Semiannually";

        if( freq.equals("a") || freq.equals("annually") == true )
            return "Annually";

        if( freq.equals("wef") || freq.equals("weekly ending friday") == true )
            return "Weekly Ending Friday";

        if( freq.equals("weth") || freq.equals("weekly ending thursday") == true )
            return "Weekly Ending Thursday";

        if( freq.equals("wew") || freq.equals("weekly ending wednesday") == true )
            return "Weekly Ending Wednesday";

        if( freq.equals("wetu") || freq.equals("weekly ending tuesday") == true )
            return "Weekly Ending Tuesday";

        if( freq.equals("wem") || freq.equals("weekly ending monday") == true )
            return "Weekly Ending Monday";

        if( freq.equals("wesu") || freq.equals("weekly ending sunday") == true )
            return "Weekly Ending Sunday";

        if( freq.equals("wesa") || freq.equals("weekly ending saturday") == true )
            return "Weekly Ending Saturday";

        if( freq.equals("bwew") || freq.equals("biweekly ending wednesday") == true )
            return "Biweekly Ending Wednesday";

        if( freq.equals("bwem") || freq.equals("biweekly ending monday") == true )
            return "Biweekly Ending Monday";

        // An empty string, not null, signals an unknown frequency, unlike getLowerFrequency.
        return "";
    }

    // map a frequency name or abbreviation to its short code, or null if unknown
    public static String getLowerFrequency(String freq)
    {

        // The input is not lowercased here, so "Daily" or "M" returns null; the caller has to pass
        // lowercase text.
        if(freq.equals("d") || freq.equals("daily") || freq.equals("da")
            || freq.equals("dai") || freq.equals("dail") == true)
            return "d";

        if(freq.equals("w") || freq.equals("weekly") || freq.equals("we")
            || freq.equals("wee") || freq.equals("week") || freq.equals("weekl") == true)
            return "w";

        if(freq.equals("biw") || freq.equals("bw") || freq.equals("biweekly")
            || freq.equals("biwe") || freq.equals("biwee") || freq.equals("biweek")
            || freq.equals("biweekl") == true)
            return "bw";

        if(freq.equals("m") || freq.equals("monthly") || freq.equals("mo")
            || freq.equals("mon") || freq.equals("mont") || freq.equals("month")
            || freq.equals("monthl") == true)
            return "m";

        if( freq.equals("q") || freq.equals("quarterly") || freq.equals("qu")
            || freq.equals("qua") || freq.equals("quar") || freq.equals("quart")
            || freq.equals("quarte") || freq.equals("quarter") || freq.equals("quarterl") == true)
            return "q";

        if( freq.equals("semia") || freq.equals("sa") || freq.equals("semiannual")
            || freq.equals("semian") || freq.equals("semiann") || freq.equals("semiannu")
            || freq.equals("semiannua") == true)
            return "sa";

        if( freq.equals("a") || freq.equals("annual") || freq.equals("an")
            || freq.equals("ann") || freq.equals("annu") || freq.equals("annua") == true)
            return "a";

        if( freq.equals("wef") || freq.equals("weekly ending friday") == true)
            return "wef";

        if( freq.equals("weth") || freq.equals("weekly ending thursday") == true)
            return "weth";

        if( freq.equals("wew") || freq.equals("weekly ending wednesday") == true)
            return "wew";

        if( freq.equals("wetu") || freq.equals("weekly ending tuesday") == true)
            return "wetu";

        if( freq.equals("wem") || freq.equals("weekly ending monday") == true)
            return "wem";

        if( freq.equals("wesu") || freq.equals("weekly ending sunday") == true)
            return "wesu";

        if( freq.equals("wesa") || freq.equals("weekly ending saturday") == true)
            return "wesa";

        if( freq.equals("bwew") || freq.equals("biweekly ending wednesday") == true || freq.equals("biwew") == true)
            return "bwew";

        if( freq.equals("bwem") || freq.equals("biweekly ending monday") == true || freq.equals("biwem") == true)
            return "bwem";

        // Callers such as parseAggregation treat null as an invalid frequency.
        return null;
    }

    // return error if failed
    public static int checkAggregationMethod(String agm)
    {
        // Only the three exact lowercase method names are accepted; "AVG" returns 198.
        if (! (agm.equals("avg") || agm.equals("sum") || agm.equals("eop")))
            return 198;
        else
            return 0;
    }

    // return: {frequency, aggregation method} if succeeds, otherwise return null
    public static String[] parseAggregation(String aggregation)
    {
        int nparts = 0;
        String[] aggr = new String[2];
        String[] aggsplit = null;
        String frequency = null;
        String agm = null;

        aggregation = aggregation.trim();
        // String.split discards trailing empty strings, so "m," yields one part and is handled as
        // if no method had been given.
        aggsplit =aggregation.split(",");
        nparts = aggsplit.length;

        // Three or more comma-separated parts are rejected before any part is checked; the error
        // text carries markup tags for the host's output.
        if (nparts >= 3)
        {
            SFIToolkit.errorln("option {bf:aggregate()} incorrectly specified");
            return null;
        }

        if (nparts == 1)
        {
            // removeQuotes trims and unquotes the part before the lookup, so "\"m\"" and " m "
            // both map to "m".
            frequency = removeQuotes(aggsplit[0]);
            frequency =getLowerFrequency(frequency);
            if (frequency == null)
            {
                SFIToolkit.errorln("option {bf:aggregate()} incorrectly specified");
                SFIToolkit.errorln("{p 4 4 2}the frequency is invalid{p_end}");
                return null;
            }
            // With no method given, "avg" is used; for example "q" yields {"q", "avg"}.
            agm ="avg";
            aggr[0]= frequency;
            aggr[1] =agm;
        }
        else
        {
            frequency = removeQuotes(aggsplit[0]);
            frequency =getLowerFrequency(frequency);
            if (frequency == null)
            {
                SFIToolkit.errorln("option {bf:aggregate()} incorrectly specified");
                SFIToolkit.errorln("{p 4 4 2}the frequency is invalid{p_end}");
                return null;
            }
            // The method part is also trimmed by removeQuotes, so "m, sum" yields {"m", "sum"}.
            agm =removeQuotes(aggsplit[1]);
            if(checkAggregationMethod(agm) > 0)
            {
                SFIToolkit.errorln("option {bf:aggregate()} incorrectly specified");
                SFIToolkit.errorln("{p 4 4 2}invalid aggregation method{p_end}");
                return null;
            }
            aggr[0]= frequency;
            aggr[1] =agm;
         }

        return aggr;
    }


    /**
     * Ranks a frequency description from coarsest (1) to finest (8); getFrequencyString turns a
     * rank back into a name.
     */
    public static int getFrequencyIndex(String frequency)
    {
        frequency = frequency.trim();
        // A blank description is ranked the same as daily.
        if (frequency.length() == 0)
            return 8;

        // contains is case-sensitive, so "Semiannual" does not match "Annual" (its 'a' is
        // lowercase) and falls through to rank 3; in the same way "Biweekly" does not match
        // "Weekly".
        if ( frequency.contains("5-Years") == true )
            return 1;

        if ( frequency.contains("Annual") == true )
            return 2;

        if ( frequency.contains("Semiannual") == true )
            return 3;

        if ( frequency.contains("Quarterly") == true )
            return 4;

        if ( frequency.contains("Monthly") == true )
            return 5;

        // Biweekly is tested before weekly, so "Biweekly, Ending Monday" ranks 6, while "Weekly,
        // Ending Friday" ranks 7 through the plain "Weekly" test.
        if ( frequency.contains("Biweekly") == true
           || frequency.contains("Biweekly, Ending Wednesday") == true
           || frequency.contains("Biweekly, Ending Monday") == true)
            return 6;

        if ( frequency.contains("Weekly") == true
            || frequency.contains("Weekly, Ending Friday") == true
            || frequency.contains("Weekly, Ending Thursday") == true
            || frequency.contains("Weekly, Ending Wednesday") == true
            || frequency.contains("Weekly, Ending Tuesday") == true
            || frequency.contains("Weekly, Ending Monday") == true
            || frequency.contains("Weekly, Ending Sunday") == true
            || frequency.contains("Weekly, Ending Saturday") == true)
            return 7;

        if ( frequency.contains("Daily") == true )
            return 8;

        // Descriptions that match nothing are ranked as daily.
        return 8;
    }

    /**
     * Every index outside 1 to 7, including 8, 0 and negatives, gives "Daily"; note that the names
     * here ("Annual") differ from those of getUpperFrequency ("Annually").
     */
    public static String getFrequencyString(int index)
    {
        if( index == 1 )
            return "5-Years";
        if( index == 2 )
            return "Annual";
        if( index == 3 )
            return "Semiannual";
        if( index == 4 )
            return "Quarterly";
        if( index == 5 )
            return "Monthly";
        if( index == 6 )
            return "Biweekly";
        if( index == 7 )
            return "Weekly";

        // default is daily
        return "Daily";
    }


    /*
     * ISO 8601 calendar dates
     */
    // format: yyyy-MM-dd
    private static String getDate1(String sdate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        sdate = sdate.trim();
        // A length of 8 to 10 allows single-digit month and day, as in "2020-1-5", which is
        // returned as "2020-01-05".
        if (sdate.length() < 8 || sdate.length() > 10)
            return null;

        // The split is done before the try block, but parseInt is inside it, so a non-numeric year
        // ends in the catch and returns null.
        String[] parts = sdate.split("-");
        try
        {
            // parse to see if the format is correct
            if (parts.length != 3)
                return null;

            // Years above 9999 are rejected so that the result always has a four-digit year.
            if (Integer.parseInt(parts[0]) > 9999)
                return null;

            //parse to see if the date is valid
            sdf.setLenient(false);

            // With leniency off, impossible dates such as "2021-02-30" throw ParseException and
            // return null instead of rolling over into March.
            Date dDate =sdf.parse(sdate);

            // Formatting the parsed Date again pads month and day to two digits.
            return sdf.format(dDate);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format: yyyy/MM/dd
    private static String getDate2(String sdate)
    {
        SimpleDateFormat sdf_dest = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_src = new SimpleDateFormat("yyyy/MM/dd");

        sdate = sdate.trim();
        if (sdate.length() < 8 || sdate.length() > 10)
            return null;

        // Same checks as getDate1 but with '/' separators; for example "2020/3/7" becomes
        // "2020-03-07".
        String[] parts = sdate.split("/");

        try
        {
            if (parts.length != 3)
                return null;

            if (Integer.parseInt(parts[0]) > 9999)
                return null;

            //parse to see if the date is valid
            sdf_src.setLenient(false);
            // Non-lenient parsing rejects invalid days; the result is then written in the
            // hyphenated target pattern.
            Date dDate =sdf_src.parse(sdate);
            return sdf_dest.format(dDate);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format: MM/dd/yyyy
    private static String getDate3(String sdate)
    {
        // Month-first input, so "3/7/2020" becomes "2020-03-07"; the year is the third part.
        SimpleDateFormat sdf_dest = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_src = new SimpleDateFormat("MM/dd/yyyy");
        sdate = sdate.trim();
        if (sdate.length() < 8 || sdate.length() > 10)
            return null;

        String[] parts = sdate.split("/");

        // This count check sits outside the try block, but it only reads the array length, so
        // nothing here can throw.
        if (parts.length != 3)
            return null;

        try
        {
            // Only the year part is range-checked before parsing; month and day are checked by the
            // non-lenient parse.
            if (Integer.parseInt(parts[2]) > 9999)
                return null;

            // parse to see if the date is valid
            sdf_src.setLenient(false);

            Date dDate =sdf_src.parse(sdate);
            return sdf_dest.format(dDate);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format: ddMMMyyyy
    private static String getDate4(String sdate)
    {
        // Accepts a day, a month abbreviation and a year run together, as in "05Mar2020" (9
        // characters) or "5Mar2020" (8).
        SimpleDateFormat sdf_dest = new SimpleDateFormat("yyyy-MM-dd"); // destination
        SimpleDateFormat sdf_src = new SimpleDateFormat("ddMMMyyyy"); // source format

        //try to match "ddMMMyyyy"
        sdate = sdate.trim();
        // The 8 to 9 length limit leaves room only for a three-letter month and a four-digit year.
        if (sdate.length() < 8 || sdate.length() > 9)
            return null;

        try
        {
            sdf_src.setLenient(false);
            // The source format is built without a locale, so month abbreviations are read in the
            // JVM's default locale.
            Date dDate =sdf_src.parse(sdate);

            // check if the year is correct
            Calendar calendar =Calendar.getInstance();
            calendar.setTime(dDate);
            // There is no separator to split on, so the year is read from the parsed date through
            // a Calendar and then bounded.
            int nYear =calendar.get(Calendar.YEAR);
            if (nYear > 9999)
                return null;

            return sdf_dest.format(dDate);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format yyyyMm
    // end is true means to return the end of month, otherwise return the beginning
    private static String getDate5(String sdate, boolean end)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int idx = -1;
        int year = 1;
        int month = 1;

        sdate = sdate.trim();
        // Covers year-month forms such as "2020m3" (6 characters) and "2020m12" (7).
        if (sdate.length() < 6 || sdate.length() > 7)
        {
            return null;
        }

        // Lowercasing makes "2020M3" work as well; the first 'm' splits the year from the month.
        sdate = sdate.toLowerCase();
        idx = sdate.indexOf("m");
        if (idx == -1)
        {
            return null;
        }

        try
        {
            // parseInt throws on anything non-numeric, and the catch turns that into null.
            year = Integer.parseInt(sdate.substring(0, idx));
            if (year > 9999 || year < 1)
            {
                return null;
            }

            month = Integer.parseInt(sdate.substring(idx + 1));
            if (month > 12 || month < 1)
            {
                return null;
            }
            // parse to see if the date is valid

            sdf.setLenient(false);
            // end selects the first or the last day of the month; for example "2020m2" gives
            // "2020-02-01" or "2020-02-29".
            if (end == false)
            {
                Date dDate =sdf.parse(year + "-" + month + "-" + "01");
                return sdf.format(dDate);
            }
            else
            {
                Calendar calendar =Calendar.getInstance();
                // The day is set to 1 before the month because Calendar.getInstance starts from
                // today; on the 31st, setting February first would roll over into March and give a
                // wrong maximum.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, year);
                //set month, calendar using zero-based month numbers
                calendar.set(Calendar.MONTH, month -1);
                // getActualMaximum accounts for leap years, so for 2020 and month 2 the string
                // "2020-2-29" is parsed and formatted as "2020-02-29".
                Date dDate =sdf.parse(year + "-" + month + "-" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                return sdf.format(dDate);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format yyyyQq
    private static String getDate6(String sdate, boolean end)
    {
        // Year-quarter forms such as "2020q2"; end picks the quarter's first month, day 1, or its
        // last month on its last day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int idx = -1;
        int year = 1;
        int quarter = 1;
        int month = 1;

        sdate = sdate.trim();
        if (sdate.length() < 6 || sdate.length() > 7)
        {
            return null;
        }

        sdate =sdate.toLowerCase();
        idx = sdate.indexOf("q");
        if (idx == -1)
        {
            return null;
        }

        try
        {
            year = Integer.parseInt(sdate.substring(0, idx));
            if (year > 9999 || year < 1)
            {
                return null;
            }

            quarter = Integer.parseInt(sdate.substring(idx + 1));
            if (quarter > 4 || quarter < 1)
            {
                return null;
            }

            // Quarter q starts in month 3q-2 and ends in month 3q; for example q=2 gives April
            // when end is false and June when it is true.
            if (quarter == 1)
            {
                if (end == false)
                {
                    month = 1;
                }
                else
                {
                    month = 3;
                }
            }
            else if (quarter == 2)
            {
                if (end == false)
                {
                    month = 4;
                }
                else
                {
                    month = 6;
                }
            }
            else if (quarter == 3)
            {
                if (end == false)
                {
                    month = 7;
                }
                else
                {
                    month = 9;
                }
            }
            else
            {
                if (end == false)
                {
                    month = 10;
                }
                else
                {
                    month = 12;
                }
            }

            sdf.setLenient(false);
            if (end == false)
            {
                Date dDate =sdf.parse(year + "-" + month + "-" + "01");
                return sdf.format(dDate);
            }
            else
            {
                // As in getDate5, the day is reset to 1 before year and month are set, so
                // getActualMaximum is not distorted by today's date.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, year);
                //set month, calendar using zero-based month numbers
                calendar.set(Calendar.MONTH, month - 1);
                // For "2020q2" with end true, this parses "2020-6-30" and returns "2020-06-30".
                Date dDate =sdf.parse(year + "-" + month + "-" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                return sdf.format(dDate);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format yyyy
    private static String getDate7(String sdate, boolean end)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        int year = 1;

        sdate = sdate.trim();
        // Only four-character years are accepted, so "999" fails while "0999" is parsed as 999.
        if (sdate.length() != 4)
        {
            return null;
        }

        try
        {
            year = Integer.parseInt(sdate);
            if (year > 9999 || year < 1)
            {
                return null;
            }

            sdf.setLenient(false);
            if (end == false)
            {
                // A bare year expands to 1 January, or to 31 December when end is true, so "1999"
                // gives "1999-01-01" or "1999-12-31".
                Date dDate =sdf.parse(year + "-" + "01-01");
                return sdf.format(dDate);
            }
            else
            {
                Date dDate =sdf.parse(year + "-" + "12-31");
                return sdf.format(dDate);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // format: "yyyy-MM-dd"
    public static String processDate(String sdate, boolean end)
    {
        String res = null;

        // Parsers are tried in a fixed order and the first non-null result wins; the length limits
        // keep them from overlapping, for example "2020" is too short for the first four and is
        // handled only by getDate7.
        res = getDate1(sdate);
        if (res != null)
            return res;

        res = getDate2(sdate);
        if ( res != null )
            return res;

        res = getDate3(sdate);
        if ( res != null )
            return res;

        res =getDate4(sdate);
        if ( res != null )
            return res;

        // end matters only from here on; full-day inputs come back unchanged by end.
        res =getDate5(sdate, end);
        if ( res != null )
            return res;

        res =getDate6(sdate, end);
        if ( res != null )
            return res;

        res =getDate7(sdate, end);
        if ( res != null )
            return res;

        // Null means that no format matched.
        return null;
    }

    /**
     * Only full-day formats count; period forms such as "2020m3", "2020q1" or "2020" return false
     * here even though processDate accepts them.
     */
    public static boolean isValidDate(String sdate)
    {
        String res = null;

        res = getDate1(sdate);
        if (res != null)
            return true;

        res = getDate2(sdate);
        if ( res != null )
            return true;

        res = getDate3(sdate);
        if ( res != null )
            return true;

        res =getDate4(sdate);
        if ( res != null )
            return true;

        return false;
    }

    public static String formatDate(String sdate)
    {
        String[] dates =sdate.split("-");
        String res =null;
        // Expects at least three hyphen-separated parts; "2020-03-05" becomes "20200305", the
        // compact form that checkDateBetween and compareDate read back.
        res =dates[0]+dates[1]+dates[2];

        return res;
    }

    // return true if sdate is between sdate1 and sdate2
    public static boolean checkDateBetween(String sdate, String sdate1, String sdate2)
    {
        SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");
        // sdate must be compact yyyyMMdd; the first eight characters are rebuilt as yyyy-MM-dd, so
        // "20200305" becomes "2020-03-05".
        sdate =sdate.substring(0, 4) + "-" + sdate.substring(4,6) + "-" + sdate.substring(6,8);

        // A blank upper bound means no upper limit; the lower bound gets no such default, and a
        // blank one makes the parse fail and the method return false.
        if ( sdate2.trim().length() == 0 )
        {
            sdate2 ="9999-12-31";
        }

        try
        {
            Date date = df.parse(sdate);
            Date date1 =df.parse(sdate1);
            Date date2 =df.parse(sdate2);

            // Both bounds are inclusive; for example "20200101" against "2020-01-01" and "" gives
            // true.
            if (date.getTime() < date1.getTime()) {
                return false;
            }

            if (date.getTime() > date2.getTime()) {
                return false;
            }

            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    // check if date1 is less than or equal to date2
    // type: 0 means sdate1 and sdate2 used the same format
    //    otherwise, it converts sdate1 to yyyy-MM-dd
    public static boolean compareDate(String sdate1, String sdate2, int type)
    {
        // Unlike the private parsers, this format is left lenient.
        SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");

        // A nonzero type rebuilds sdate1 from its first eight characters, so it must be compact
        // yyyyMMdd; sdate2 must always be yyyy-MM-dd.
        if (type != 0) {
            sdate1 =sdate1.substring(0, 4) + "-" + sdate1.substring(4,6) + "-" + sdate1.substring(6,8);
        }

        try
        {
            Date date1 =df.parse(sdate1);
            Date date2 =df.parse(sdate2);
            // Equal dates return true, so this is a less-than-or-equal test; parse failures also
            // return false.
            if (date1.getTime() > date2.getTime())
            {
                return false;
            }

            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    // check if sdate1 and sdate2 are the same
    public static boolean compareDate(String sdate1, String sdate2)
    {
        SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");

        try
        {
            Date date1 =df.parse(sdate1);
            Date date2 =df.parse(sdate2);
            // Dates are compared by their parsed time, so "2020-3-5" and "2020-03-05" count as
            // equal.
            if (date1.getTime() != date2.getTime())
            {
                return false;
            }

            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    // check if apikey is valid
    // valid: return true
    // invalid: return false
    public static boolean checkApiKey(String apikey)
    {
        // Tests the key by making a real request: the URL is built and a response is downloaded to
        // a temporary file.
        SourceUrl su = new SourceUrl();
        String url = null;
        String file = null;
        int ret = 0;
        File f = null;

        // retrieve the xml file
        su.searchSources();
        // The key is set after searchSources and before rebuild, so it ends up in the rebuilt URL.
        su.setApi_key(apikey);
        url = su.rebuild();

        file = SFIToolkit.getTempFile();
        ret = su.downloadXml(url, file);

        // Only a return value of 6112 makes the key count as invalid; every other value gives
        // true.
        if (ret == 6112)
        {
            f = new File(file);
            if (f.exists())
            {
                f.delete();
            }
            return false;
        }

        // The temporary file is deleted on both paths, so nothing downloaded is kept.
        f = new File(file);
        if (f.exists())
            f.delete();
        return true;
    }

    /*
    * get apikey from Scalar.getString(), falling back to the saved preference
    */
    public static String getApiKey()
    {
        // The value read through Scalar takes priority; the saved preference is read only when
        // that call returns null.
        String skey =  Scalar.getString("fredkey", 5);
        if (skey == null)
        {
            skey =Preference.getSavedPref("set_w", "fredkey", "");
        }

        // Whitespace around the key is removed before it is returned.
        return skey.trim();
    }

    /*
     * check if str in varname starts with sid, and followed by _
     */
    public static boolean sidStartWith(String sid, String varname)
    {
        int loc = -1;

        // Despite the name, sid may occur anywhere in varname, but only its first occurrence is
        // tested.
        loc = varname.indexOf(sid);
        if (loc < 0)
        {
            return false;
        }

        // The match needs a '_' right after sid: for sid "GDP", "GDP_1" gives true, while "GDPC1"
        // and a bare "GDP" give false.
        if (loc+sid.length() < varname.length() && varname.charAt(loc+sid.length()) == '_')
        {
            return true;
        }

        return false;
    }

    // make variable name
    public static String makeVarname(String sid, int index, boolean isfred, boolean isfredlong)
    {
        String varn = null;
        boolean isvalid = true;
        // Reading the first character means an empty sid throws StringIndexOutOfBoundsException.
        char fc = sid.charAt(0);

        // When isfredlong is true, the id is returned as is, with no digit or length check.
        varn = sid;

        // do nothing
        if ( isfredlong == true )
            return varn;

        // variable name should not start with a number
        if ((fc >= '0') && (fc <= '9'))
        {
            // A leading digit makes the id unusable as a name, so it is replaced below.
            isvalid = false;
        }


        // check length
        if ( isfred == true )
        {
            // limit 32
            if ( sid.length() > 32 )
                isvalid = false;
        }
        else
        {
            // limit 24
            if ( sid.length() > 24 )
                isvalid = false;
        }

        // The replacement carries the caller's 1-based position; for example "1ABC" at position 2
        // becomes "_VAR_2".
        if (isvalid == false)
            varn = "_VAR_" +index;

        return varn;
    }

    // make the list of variables names
    public static String makeSeriesIDS(String series, boolean isfred, boolean isfredlong)
    {
        String sids = "";
        // Ids are separated by single spaces; two spaces in a row give an empty token, which
        // makeVarname cannot handle.
        String[] tmp = series.split(" ");

        for(int i=0; i < tmp.length; i++)
        {
            // Positions start at 1, so "GDP 1X UNRATE" becomes "GDP _VAR_2 UNRATE"; remapSeries
            // later relies on this order.
            sids =sids +makeVarname(tmp[i], i+1, isfred, isfredlong) + " ";
        }

        return sids.trim();
    }

    /*
     * map a generated _VAR_ name back to the original series id
     */
    public static String remapSeries(String orgseries, String mapseries, String seriesid)
    {
        String[] tmp1 = null;
        String[] tmp2 = null;
        // seriesid does not need mapping since it was not replaced
        if (seriesid.startsWith("_VAR_") == false)
        {
            // Ids without the generated prefix are returned at once; this prefix test is
            // case-sensitive.
            return seriesid;
        }

        // orgseries and mapseries are expected to line up position by position, as makeSeriesIDS
        // produces them.
        tmp1 = orgseries.split(" ");
        tmp2 = mapseries.split(" ");
        for (int i = 0; i < tmp2.length; i++)
        {
            // The name lookup ignores case; with orgseries "GDP 1X" and mapseries "GDP _VAR_2",
            // the id "_var_2" maps back to "1X".
            if (tmp2[i].equalsIgnoreCase(seriesid))
            {
                return tmp1[i];
            }
        }
        // A generated name with no matching entry is returned unchanged.
        return seriesid;
    }

    /*
     * reprocess freq list, replacing variable names
     */
    public static String reprocessFreq(String orgvarnames, String mapvarnames, String freqlist, boolean isfred)
    {
        String newfreq = null;
        // freqlist holds entries of the form name,frequency separated by ';'; split drops an empty
        // string after a trailing ';'.
        String[] flist = freqlist.split(";");
        String[] orglist = orgvarnames.split(" ");
        String[] maplist = mapvarnames.split(" ");
        String tmpfreq = null;
        String tmpname =null;
        int pos = 0;
        int counter = 0;

        // trim
        orgvarnames =orgvarnames.trim();
        mapvarnames =mapvarnames.trim();

        newfreq = "";

        for (int i = 0; i < flist.length; i++)
        {
            // Only the first comma splits an entry, so any later commas stay in the frequency; an
            // entry without a comma makes substring throw.
            pos = flist[i].indexOf(",");

            tmpname = flist[i].substring(0,pos);
            tmpfreq = flist[i].substring(pos + 1);

            // A generated name is expanded into every mapped variable whose original name starts
            // with it, each paired with the same frequency.
            if (tmpname.startsWith("_VAR_") == true)
            {
                // iterate all variables, and compare each prefix of variables
                counter =0;
                // orglist and maplist are paired by index, so entry j of the output comes from
                // maplist[j].
                for (int j = 0; j < orglist.length; j++)
                {
                    if ( isfred == true )
                    {
                        // Matches are expected to form one contiguous run in orglist; the loop
                        // stops at the first miss after a match.
                        if ( orglist[j].startsWith(tmpname) == true)
                        {
                            newfreq =newfreq + maplist[j]+ "," +tmpfreq+";";
                            counter++;
                        }
                        else if ( counter >= 1 )
                        {
                            // the matching run has ended, so we are done.
                            break;
                        }
                    }
                    else
                    {
                        // Here the prefix must also be followed by '_': for "_VAR_1", "_VAR_1_a"
                        // matches but "_VAR_10_a" does not.
                        if ( orglist[j].startsWith(tmpname) == true
                            // and check a trailing _ as well
                            && orglist[j].charAt(tmpname.length()) == '_' )
                        {
                            newfreq =newfreq + maplist[j]+ "," +tmpfreq+";";
                            counter++;
                        }
                        else if ( counter >= 1 )
                        {
                            // the matching run has ended, so we are done.
                            break;
                        }
                    }
                }
            }
            else // otherwise, do nothing
            {
                // Names that were never generated are copied through unchanged; every output entry
                // ends with ';', including the last.
                newfreq =newfreq + tmpname+ "," +tmpfreq+";";
            }
        }

        return newfreq;
    }

    //get the abbreviated string with a tilde near the end of abbrev
    public static String getAbbrev(String s, int n)
    {
	    String res = null;
        // n is the target length and must be at least 2, or substring(0, n - 2) throws.
        int len = s.length();

        // skip s, if its length is no more than maximum
	    if (len <= n)
	    {
		    return s;
	    }

	    // Keeps the first n-2 characters, a tilde and the last character, so the result is exactly
	    // n long; for example "abcdefghij" with n=6 gives "abcd~j".
	    res = s.substring(0, n - 2) +'~' + s.charAt(len - 1);
	    return res;
    }
}
