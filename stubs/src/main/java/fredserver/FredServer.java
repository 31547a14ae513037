// Stand-in for the FRED web service (api.stlouisfed.org/fred), which cannot be reached here: a small HTTP
// server on 127.0.0.1 that answers, in XML, the endpoints and parameters that the FRED plug-ins send, from a
// small data file of series, observations (with their vintages), categories, releases, release dates,
// sources and tags (fred-data.txt beside this class describes its form). It does the work itself: search by
// text and id, tag filters, realtime periods and vintage dates, observation date ranges, frequency aggregation
// (avg, sum, eop), limit/offset paging with count, ordering, and a 400 naming api_key for a malformed key.
// Start: java -cp target/classes fredserver.FredServer [PORT [DATAFILE]]; the plug-ins reach it when the
// system property fred.url is http://127.0.0.1:PORT/fred.
package fredserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Parses the data file once into five maps keyed by id or name, and only then starts a loopback
 * HTTP server whose handlers read those maps. Each request runs through handle, which decodes the
 * query, checks api_key and dispatches on the path to one endpoint method. That method checks its
 * own parameters, builds XML rows from the maps and wraps them with page (count, offset, limit) or
 * root, and attrs escapes every attribute value. A BadRequest thrown anywhere on that path becomes
 * a 400 error element, and an unknown path becomes a 404. Some parameters that FRED accepts are
 * never read here, and some values FRED computes are fixed.
 */
public class FredServer {

    static final LocalDate END_OF_TIME = LocalDate.of(9999, 12, 31);

    /** A 400 answer; FRED's body is {@code <error code="400" message="..."/>}. */
    static class BadRequest extends Exception {
        BadRequest(String message) {
            super("Bad Request.  " + message);
        }
    }

    // ---- the data ----

    static class Meta {
        LocalDate start, end;
        String title, units, seasonalAdjustment, lastUpdated, notes;
    }

    static class Series {
        String id, frequency;
        int popularity;
        long release;
        List<Long> categories = new ArrayList<>();
        Set<String> tags = new TreeSet<>();
        List<Meta> periods = new ArrayList<>();
        /** date -> the values it had, each from its vintage date on */
        TreeMap<LocalDate, TreeMap<LocalDate, String>> obs = new TreeMap<>();

        Meta current() {
            LocalDate today = LocalDate.now();
            for (Meta m : periods) if (!m.start.isAfter(today) && !m.end.isBefore(today)) return m;
            return periods.get(periods.size() - 1);
        }

        /** The observations as they were known on {@code asOf}. */
        TreeMap<LocalDate, String> snapshot(LocalDate asOf) {
            TreeMap<LocalDate, String> out = new TreeMap<>();
            obs.forEach((date, values) -> {
                Map.Entry<LocalDate, String> e = values.floorEntry(asOf);
                if (e != null) out.put(date, e.getValue());
            });
            return out;
        }

        TreeSet<LocalDate> vintageDates() {
            TreeSet<LocalDate> out = new TreeSet<>();
            obs.values().forEach(v -> out.addAll(v.keySet()));
            return out;
        }
    }

    static class Category {
        long id, parent;
        String name;
        List<Long> related = new ArrayList<>();
    }

    static class Release {
        long id;
        String name, link;
        List<Long> sources = new ArrayList<>();
        List<LocalDate> dates = new ArrayList<>();
    }

    static class Source {
        long id;
        String name, link;
    }

    static class Tag {
        String name, group, notes, created;
        int popularity;
    }

    final Map<String, Series> series = new LinkedHashMap<>();
    final Map<Long, Category> categories = new LinkedHashMap<>();
    final Map<Long, Release> releases = new LinkedHashMap<>();
    final Map<Long, Source> sources = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();

    private HttpServer http;

    void load(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "category": {
                    Category c = new Category();
                    c.id = Long.parseLong(f[1]);
                    c.parent = Long.parseLong(f[2]);
                    c.name = f[3];
                    for (String r : list(f[4], ";")) c.related.add(Long.parseLong(r));
                    categories.put(c.id, c);
                    break;
                }
                case "source": {
                    Source s = new Source();
                    s.id = Long.parseLong(f[1]);
                    s.name = f[2];
                    s.link = f[3];
                    sources.put(s.id, s);
                    break;
                }
                case "release": {
                    Release r = new Release();
                    r.id = Long.parseLong(f[1]);
                    r.name = f[2];
                    r.link = f[3];
                    for (String s : list(f[4], ";")) r.sources.add(Long.parseLong(s));
                    for (String d : list(f[5], ";")) r.dates.add(LocalDate.parse(d));
                    releases.put(r.id, r);
                    break;
                }
                case "tag": {
                    Tag t = new Tag();
                    t.name = f[1];
                    t.group = f[2];
                    t.notes = f[3];
                    t.popularity = Integer.parseInt(f[4]);
                    t.created = f[5];
                    tags.put(t.name, t);
                    break;
                }
                case "series": {
                    Series s = series.get(f[1]);
                    if (s == null) {
                        s = new Series();
                        s.id = f[1];
                        s.frequency = f[2];
                        s.popularity = Integer.parseInt(f[3]);
                        s.release = Long.parseLong(f[4]);
                        for (String c : list(f[5], ";")) s.categories.add(Long.parseLong(c));
                        s.tags.addAll(list(f[6], ";"));
                        series.put(s.id, s);
                    }
                    Meta m = new Meta();
                    m.start = LocalDate.parse(f[7]);
                    m.end = LocalDate.parse(f[8]);
                    m.title = f[9];
                    m.units = f[10];
                    m.seasonalAdjustment = f[11];
                    m.lastUpdated = f[12];
                    m.notes = f[13];
                    s.periods.add(m);
                    break;
                }
                case "obs": {
                    Series s = series.get(f[1]);
                    // one line per date, or for a daily series one per working day from a start date: VALUE@VINTAGE ...
                    LocalDate date = LocalDate.parse(f[2]);
                    for (int i = 3; i < f.length; i++, date = date.plusDays(date.getDayOfWeek() == DayOfWeek.FRIDAY ? 3 : 1)) {
                        TreeMap<LocalDate, String> values = new TreeMap<>();
                        for (String v : list(f[i], " ")) {
                            int at = v.indexOf('@');
                            values.put(LocalDate.parse(v.substring(at + 1)), v.substring(0, at));
                        }
                        s.obs.put(date, values);
                    }
                    break;
                }
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    static List<String> list(String s, String sep) {
        List<String> out = new ArrayList<>();
        for (String p : s.split(sep.equals(" ") ? "\\s+" : sep)) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    // ---- the server ----

    /** Starts the server on 127.0.0.1; port 0 picks a free one; data null reads the data file beside this class. */
    public static FredServer start(int port, Path data) throws IOException {
        FredServer s = new FredServer();
        if (data == null) {
            try (InputStream in = FredServer.class.getResourceAsStream("fred-data.txt")) {
                s.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } else {
            try (BufferedReader in = Files.newBufferedReader(data)) {
                s.load(in);
            }
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/fred/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address that the system property fred.url takes. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/fred";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FredServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println(s.url());
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String key = p.get("api_key");
            if (key == null || key.isEmpty()) throw new BadRequest("Variable api_key is not set.");
            if (!key.matches("[a-z0-9]{32}"))
                throw new BadRequest("The value for variable api_key is not a 32 character alpha-numeric lower-case string.");
            body = answer(ex.getRequestURI().getPath().substring("/fred".length()), p);
            if (body == null) {
                code = 404;
                body = error(404, "Not Found.  This endpoint does not exist.");
            }
        } catch (BadRequest e) {
            code = 400;
            body = error(400, e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The answer is always XML, whatever file_type asks for, while the FRED service also
        // answers in JSON when file_type is json.
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<error code=\"" + code + "\" message=\"" + esc(message) + "\"/>\n";
    }

    String answer(String path, Map<String, String> p) throws BadRequest {
        switch (path) {
            case "/series": return seriesInfo(p);
            case "/series/observations": return observations(p);
            case "/series/search": return seriesList(p, search(p, "search_text", true));
            case "/series/search/tags": return tagList(p, search(p, "series_search_text", false).keySet(), false);
            case "/series/search/related_tags": return tagList(p, search(p, "series_search_text", false).keySet(), true);
            case "/series/vintagedates": return vintageDates(p);
            case "/series/release": return releaseList(p, List.of(releases.get(seriesOf(p).release)), false);
            case "/category/children": return categoryList(category(p).id, true);
            case "/category/related": return categoryList(category(p).id, false);
            case "/category/series": return seriesList(p, inCategory(category(p).id));
            case "/category/tags": return tagList(p, inCategory(category(p).id), false);
            case "/category/related_tags": return tagList(p, inCategory(category(p).id), true);
            case "/releases": return releaseList(p, new ArrayList<>(releases.values()), true);
            case "/releases/dates": return releaseDates(p);
            case "/release/series": return seriesList(p, inRelease(release(p).id));
            case "/release/sources": return sourceList(p, release(p).sources.stream().map(sources::get).collect(Collectors.toList()), false);
            case "/release/tags": return tagList(p, inRelease(release(p).id), false);
            case "/release/related_tags": return tagList(p, inRelease(release(p).id), true);
            case "/sources": return sourceList(p, new ArrayList<>(sources.values()), true);
            case "/source/releases": return releaseList(p, releasesOf(source(p).id), true);
            default: return null;
        }
    }

    // ---- parameters ----

    static LocalDate date(Map<String, String> p, String name, LocalDate dflt) throws BadRequest {
        String v = p.get(name);
        if (v == null) return dflt;
        try {
            return LocalDate.parse(v);
        } catch (DateTimeParseException e) {
            throw new BadRequest("Variable " + name + " is not a valid date.");
        }
    }

    static long number(Map<String, String> p, String name, long dflt, long max) throws BadRequest {
        String v = p.get(name);
        if (v == null) return dflt;
        try {
            long n = Long.parseLong(v);
            if (n >= 0 && n <= max) return n;
        } catch (NumberFormatException e) {
            // below
        }
        throw new BadRequest("Variable " + name + " is not a number between 0 and " + max + ".");
    }

    /** realtime_start and realtime_end; both default to today. */
    static LocalDate[] realtime(Map<String, String> p) throws BadRequest {
        LocalDate today = LocalDate.now();
        LocalDate rs = date(p, "realtime_start", today), re = date(p, "realtime_end", today);
        if (re.isBefore(rs)) throw new BadRequest("The real-time start date must be before the real-time end date.");
        return new LocalDate[] { rs, re };
    }

    Series seriesOf(Map<String, String> p) throws BadRequest {
        Series s = series.get(p.getOrDefault("series_id", "").toUpperCase());
        if (s == null) throw new BadRequest("The series does not exist.");
        return s;
    }

    Category category(Map<String, String> p) throws BadRequest {
        Category c = categories.get(number(p, "category_id", 0, Long.MAX_VALUE));
        if (c == null) throw new BadRequest("The category does not exist.");
        return c;
    }

    Release release(Map<String, String> p) throws BadRequest {
        Release r = releases.get(number(p, "release_id", -1, Long.MAX_VALUE));
        if (r == null) throw new BadRequest("The release does not exist.");
        return r;
    }

    Source source(Map<String, String> p) throws BadRequest {
        Source s = sources.get(number(p, "source_id", -1, Long.MAX_VALUE));
        if (s == null) throw new BadRequest("The source does not exist.");
        return s;
    }

    static List<String> tagNames(Map<String, String> p, String name) throws BadRequest {
        List<String> names = list(p.getOrDefault(name, ""), ";");
        if (names.size() > 5) throw new BadRequest("Variable " + name + " has more than 5 tags.");
        return names;
    }

    // ---- /series and /series/vintagedates ----

    String seriesInfo(Map<String, String> p) throws BadRequest {
        Series s = seriesOf(p);
        LocalDate[] rt = realtime(p);
        List<String> rows = new ArrayList<>();
        for (Meta m : s.periods) {
            if (m.end.isBefore(rt[0]) || m.start.isAfter(rt[1])) continue;
            LocalDate a = max(m.start, rt[0]), b = min(m.end, rt[1]);
            rows.add(seriesXml(s, m, a, b, min(b, LocalDate.now())));
        }
        if (rows.isEmpty()) throw new BadRequest("The series does not exist in ALFRED but may exist in FRED.");
        return root("seriess", attrs("realtime_start", rt[0], "realtime_end", rt[1]), rows);
    }

    String seriesXml(Series s, Meta m, LocalDate rs, LocalDate re, LocalDate asOf) {
        TreeMap<LocalDate, String> known = s.snapshot(asOf);
        return "<series" + attrs("id", s.id, "realtime_start", rs, "realtime_end", re, "title", m.title,
                "observation_start", known.isEmpty() ? "" : known.firstKey(), "observation_end", known.isEmpty() ? "" : known.lastKey(),
                "frequency", frequencyName(s.frequency), "frequency_short", s.frequency.toUpperCase(), "units", m.units,
                "seasonal_adjustment", m.seasonalAdjustment, "last_updated", m.lastUpdated, "popularity", s.popularity,
                "notes", m.notes) + "/>";
    }

    String vintageDates(Map<String, String> p) throws BadRequest {
        Series s = seriesOf(p);
        LocalDate rs = date(p, "realtime_start", LocalDate.of(1776, 7, 4)), re = date(p, "realtime_end", END_OF_TIME);
        List<String> rows = new ArrayList<>();
        for (LocalDate d : s.vintageDates().subSet(rs, true, re, true)) rows.add("<vintage_date>" + d + "</vintage_date>");
        return page(p, "vintage_dates", attrs("realtime_start", rs, "realtime_end", re), rows, 10000);
    }

    // ---- /series/observations ----

    static final List<String> FREQUENCIES = List.of("a", "sa", "q", "m", "bw", "w", "d");

    /** The rank of a frequency code: a lower rank is a lower frequency. */
    static int rank(String f) {
        if (f.startsWith("bw")) return FREQUENCIES.indexOf("bw");
        if (f.startsWith("we") || f.equals("w")) return FREQUENCIES.indexOf("w");
        return FREQUENCIES.indexOf(f);
    }

    static String frequencyName(String f) {
        switch (f) {
            case "d": return "Daily";
            case "w": case "wef": return "Weekly, Ending Friday";
            case "weth": return "Weekly, Ending Thursday";
            case "wew": return "Weekly, Ending Wednesday";
            case "wetu": return "Weekly, Ending Tuesday";
            case "wem": return "Weekly, Ending Monday";
            case "wesu": return "Weekly, Ending Sunday";
            case "wesa": return "Weekly, Ending Saturday";
            case "bw": case "bwew": return "Biweekly, Ending Wednesday";
            case "bwem": return "Biweekly, Ending Monday";
            case "m": return "Monthly";
            case "q": return "Quarterly";
            case "sa": return "Semiannual";
            default: return "Annual";
        }
    }

    /** The date that labels the period of frequency {@code f} holding {@code d}. */
    static LocalDate period(String f, LocalDate d) {
        switch (f) {
            case "d": return d;
            case "m": return d.withDayOfMonth(1);
            case "q": return LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1);
            case "sa": return LocalDate.of(d.getYear(), d.getMonthValue() <= 6 ? 1 : 7, 1);
            case "a": return LocalDate.of(d.getYear(), 1, 1);
            case "bw": case "bwew": case "bwem": {
                // two-week periods, each ending on the day of an anchor one
                LocalDate anchor = f.equals("bwem") ? LocalDate.of(1970, 1, 5) : LocalDate.of(1970, 1, 7);
                long days = d.toEpochDay() - anchor.toEpochDay();
                return anchor.plusDays(Math.floorDiv(days + 13, 14) * 14);
            }
            default: {
                DayOfWeek end = Map.of("wef", DayOfWeek.FRIDAY, "w", DayOfWeek.FRIDAY, "weth", DayOfWeek.THURSDAY,
                        "wew", DayOfWeek.WEDNESDAY, "wetu", DayOfWeek.TUESDAY, "wem", DayOfWeek.MONDAY,
                        "wesu", DayOfWeek.SUNDAY, "wesa", DayOfWeek.SATURDAY).get(f);
                return d.plusDays((end.getValue() - d.getDayOfWeek().getValue() + 7) % 7);
            }
        }
    }

    /** The observations aggregated to frequency f (null: as they are) by avg, sum or eop. */
    static TreeMap<LocalDate, String> aggregate(Map<LocalDate, String> obs, String f, String method) {
        if (f == null) return new TreeMap<>(obs);
        TreeMap<LocalDate, List<String>> groups = new TreeMap<>();
        obs.forEach((d, v) -> groups.computeIfAbsent(period(f, d), k -> new ArrayList<>()).add(v));
        TreeMap<LocalDate, String> out = new TreeMap<>();
        groups.forEach((d, values) -> {
            List<BigDecimal> nums = values.stream().filter(v -> !v.equals(".")).map(BigDecimal::new).collect(Collectors.toList());
            if (nums.isEmpty()) {
                out.put(d, ".");
            } else if (method.equals("eop")) {
                out.put(d, nums.get(nums.size() - 1).toPlainString());
            } else {
                BigDecimal sum = nums.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal v = method.equals("sum") ? sum : sum.divide(BigDecimal.valueOf(nums.size()), 4, RoundingMode.HALF_UP);
                out.put(d, v.stripTrailingZeros().toPlainString());
            }
        });
        return out;
    }

    String observations(Map<String, String> p) throws BadRequest {
        Series s = seriesOf(p);
        LocalDate[] rt = realtime(p);
        LocalDate from = date(p, "observation_start", LocalDate.of(1776, 7, 4));
        LocalDate to = date(p, "observation_end", END_OF_TIME);
        String f = p.get("frequency");
        if (f != null) {
            f = f.toLowerCase();
            if (rank(f) < 0 || rank(f) > rank(s.frequency))
                throw new BadRequest("Value of frequency variable '" + f + "' is not one that series " + s.id + " can be aggregated to.");
        }
        String method = p.getOrDefault("aggregation_method", "avg");
        if (!List.of("avg", "sum", "eop").contains(method)) throw new BadRequest("Variable aggregation_method is not one of avg, sum, eop.");

        // rows of date, realtime start, realtime end, value
        List<Object[]> rows = new ArrayList<>();
        if (p.containsKey("vintage_dates")) {
            List<String> list = list(p.get("vintage_dates"), ",");
            if (list.isEmpty()) throw new BadRequest("Variable vintage_dates is not a list of dates.");
            for (String v : list) {
                LocalDate vd;
                try {
                    vd = LocalDate.parse(v);
                } catch (DateTimeParseException e) {
                    throw new BadRequest("Variable vintage_dates has an invalid date: " + v + ".");
                }
                aggregate(s.snapshot(vd).subMap(from, true, to, true), f, method).forEach((d, val) -> rows.add(new Object[] { d, vd, vd, val }));
            }
            rows.sort(Comparator.comparing((Object[] r) -> (LocalDate) r[0]).thenComparing(r -> (LocalDate) r[1]));
        } else {
            // the realtime range cut where the series changed; each piece sees one state of the data
            List<LocalDate> cuts = new ArrayList<>();
            cuts.add(rt[0]);
            cuts.addAll(s.vintageDates().subSet(rt[0], false, rt[1], true));
            List<TreeMap<LocalDate, String>> states = new ArrayList<>();
            for (LocalDate c : cuts) states.add(aggregate(s.snapshot(c).subMap(from, true, to, true), f, method));
            TreeSet<LocalDate> dates = new TreeSet<>();
            states.forEach(st -> dates.addAll(st.keySet()));
            for (LocalDate d : dates) {
                // join the pieces in which the value stays the same
                for (int i = 0; i < cuts.size(); i++) {
                    String v = states.get(i).get(d);
                    if (v == null) continue;
                    int j = i;
                    while (j + 1 < cuts.size() && v.equals(states.get(j + 1).get(d))) j++;
                    rows.add(new Object[] { d, cuts.get(i), j + 1 < cuts.size() ? cuts.get(j + 1).minusDays(1) : rt[1], v });
                    i = j;
                }
            }
        }
        if ("desc".equals(p.get("sort_order"))) rows.sort(Comparator.comparing((Object[] r) -> (LocalDate) r[0]).reversed());
        List<String> xml = new ArrayList<>();
        for (Object[] r : rows) xml.add("<observation" + attrs("realtime_start", r[1], "realtime_end", r[2], "date", r[0], "value", r[3]) + "/>");
        // The units and output_type parameters are never read, so values come back untransformed
        // and the root always reports units lin and output_type 1. FRED applies transformations
        // such as chg or pch for units and offers output types 2 to 4 as well.
        return page(p, "observations", attrs("realtime_start", rt[0], "realtime_end", rt[1], "observation_start", from,
                "observation_end", to, "units", "lin", "output_type", 1, "file_type", "xml", "order_by", "observation_date",
                "sort_order", p.getOrDefault("sort_order", "asc")), xml, 100000);
    }

    // ---- series lists: search, category, release ----

    /** The series that match the search text, each with its search rank. */
    Map<Series, Integer> search(Map<String, String> p, String textParam, boolean withType) throws BadRequest {
        // Search here tests each word as a plain substring and gives a simple score. It is not
        // FRED's full-text search, so result sets and search_rank order can differ from the
        // service's.
        String text = p.getOrDefault(textParam, "").trim();
        if (text.isEmpty()) throw new BadRequest("Variable " + textParam + " is not set.");
        boolean byId = withType && "series_id".equals(p.get("search_type"));
        Map<Series, Integer> out = new LinkedHashMap<>();
        for (Series s : series.values()) {
            if (byId) {
                // a substring of the id; '*' anchors and matches any characters
                String pattern = text.toUpperCase();
                String re = (pattern.startsWith("*") ? "" : ".*") + Arrays.stream(pattern.split("\\*", -1))
                        .map(java.util.regex.Pattern::quote).collect(Collectors.joining(".*")) + (pattern.endsWith("*") ? "" : ".*");
                if (s.id.matches(re)) out.put(s, 1);
            } else {
                // every word of the text in the id, title, units, notes or tags; title words rank higher
                Meta m = s.current();
                String title = m.title.toLowerCase();
                String all = (s.id + " " + title + " " + m.units + " " + m.notes + " " + String.join(" ", s.tags)).toLowerCase();
                int rank = 0;
                for (String w : text.toLowerCase().split("[\\s+]+")) {
                    if (!all.contains(w)) {
                        rank = -1;
                        break;
                    }
                    rank += (title.contains(w) ? 10 : 0) + (s.id.equalsIgnoreCase(w) ? 100 : 0) + 1;
                }
                if (rank > 0) out.put(s, rank);
            }
        }
        return out;
    }

    List<Series> inCategory(long id) {
        return series.values().stream().filter(s -> s.categories.contains(id)).collect(Collectors.toList());
    }

    List<Series> inRelease(long id) {
        return series.values().stream().filter(s -> s.release == id).collect(Collectors.toList());
    }

    String seriesList(Map<String, String> p, List<Series> list) throws BadRequest {
        Map<Series, Integer> ranked = new LinkedHashMap<>();
        for (Series s : list) ranked.put(s, 0);
        return seriesList(p, ranked);
    }

    String seriesList(Map<String, String> p, Map<Series, Integer> ranked) throws BadRequest {
        // filter_variable and filter_value are never read, so these lists are filtered only by
        // tags. FRED also filters series search and category or release series by frequency, units
        // or seasonal adjustment through them.
        List<String> with = tagNames(p, "tag_names"), without = tagNames(p, "exclude_tag_names");
        List<Series> list = ranked.keySet().stream()
                .filter(s -> s.tags.containsAll(with) && without.stream().noneMatch(s.tags::contains))
                .collect(Collectors.toList());
        boolean search = p.containsKey("search_text");
        String orderBy = p.getOrDefault("order_by", !search ? "series_id"
                : "series_id".equals(p.get("search_type")) ? "series_id" : "search_rank");
        Map<String, Function<Series, Comparable>> keys = new HashMap<>();
        keys.put("search_rank", s -> ranked.get(s));
        keys.put("series_id", s -> s.id);
        keys.put("title", s -> s.current().title);
        keys.put("units", s -> s.current().units);
        keys.put("frequency", s -> frequencyName(s.frequency));
        keys.put("seasonal_adjustment", s -> s.current().seasonalAdjustment);
        keys.put("realtime_start", s -> s.current().start);
        keys.put("realtime_end", s -> s.current().end);
        keys.put("last_updated", s -> s.current().lastUpdated);
        keys.put("observation_start", s -> s.snapshot(LocalDate.now()).keySet().stream().findFirst().orElse(LocalDate.MIN));
        keys.put("observation_end", s -> s.snapshot(LocalDate.now()).descendingKeySet().stream().findFirst().orElse(LocalDate.MIN));
        keys.put("popularity", s -> s.popularity);
        keys.put("group_popularity", s -> s.popularity);
        String sortOrder = sortOrder(p, orderBy, keys.keySet(), Set.of("search_rank", "popularity", "group_popularity"));
        list.sort(order(keys.get(orderBy), sortOrder, Comparator.comparing(s -> s.id)));
        // Every series row takes today's realtime period and the metadata current today, and
        // realtime_start and realtime_end are not read. FRED honours those parameters on these
        // lists.
        LocalDate today = LocalDate.now();
        List<String> rows = new ArrayList<>();
        for (Series s : list) rows.add(seriesXml(s, s.current(), today, today, today));
        return page(p, "seriess", attrs("realtime_start", today, "realtime_end", today, "order_by", orderBy, "sort_order", sortOrder), rows, 1000);
    }

    static String sortOrder(Map<String, String> p, String orderBy, Set<String> allowed, Set<String> descByDefault) throws BadRequest {
        if (!allowed.contains(orderBy)) throw new BadRequest("Variable order_by is not one of " + new TreeSet<>(allowed) + ".");
        String so = p.getOrDefault("sort_order", descByDefault.contains(orderBy) ? "desc" : "asc");
        if (!so.equals("asc") && !so.equals("desc")) throw new BadRequest("Variable sort_order is not one of asc, desc.");
        return so;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static <T> Comparator<T> order(Function<T, Comparable> key, String sortOrder, Comparator<T> tie) {
        Comparator<T> c = (a, b) -> key.apply(a).compareTo(key.apply(b));
        return (sortOrder.equals("desc") ? c.reversed() : c).thenComparing(tie);
    }

    /** The root element with the count of rows, and the rows from offset on, at most limit of them. */
    static String page(Map<String, String> p, String root, String attrs, List<String> rows, long maxLimit) throws BadRequest {
        long limit = number(p, "limit", maxLimit, maxLimit), offset = number(p, "offset", 0, Long.MAX_VALUE);
        List<String> shown = rows.subList((int) Math.min(offset, rows.size()), (int) Math.min(offset + limit, rows.size()));
        return root(root, attrs + attrs("count", rows.size(), "offset", offset, "limit", limit), shown);
    }

    // ---- tags ----

    /** The tags of the series; related: of the series holding all tag_names, the other tags. */
    String tagList(Map<String, String> p, Collection<Series> list, boolean related) throws BadRequest {
        List<String> names = tagNames(p, "tag_names"), without = tagNames(p, "exclude_tag_names");
        if (related && names.isEmpty()) throw new BadRequest("Variable tag_names is not set.");
        Map<String, Integer> counts = new TreeMap<>();
        for (Series s : list) {
            if (related && (!s.tags.containsAll(names) || without.stream().anyMatch(s.tags::contains))) continue;
            for (String t : s.tags) {
                if (related ? names.contains(t) : !names.isEmpty() && !names.contains(t)) continue;
                counts.merge(t, 1, Integer::sum);
            }
        }
        String group = p.get("tag_group_id"), text = p.get("search_text");
        List<Tag> found = new ArrayList<>();
        for (String t : counts.keySet()) {
            Tag tag = tags.get(t);
            if (tag == null || (group != null && !group.equals(tag.group)) || (text != null && !tag.name.contains(text.toLowerCase()))) continue;
            found.add(tag);
        }
        String orderBy = p.getOrDefault("order_by", "series_count");
        Map<String, Function<Tag, Comparable>> keys = Map.of("series_count", t -> counts.get(t.name), "popularity", t -> t.popularity,
                "created", t -> t.created, "name", t -> t.name, "group_id", t -> t.group);
        String sortOrder = sortOrder(p, orderBy, keys.keySet(), Set.of());
        found.sort(order(keys.get(orderBy), sortOrder, Comparator.comparing(t -> t.name)));
        List<String> rows = new ArrayList<>();
        for (Tag t : found)
            rows.add("<tag" + attrs("name", t.name, "group_id", t.group, "notes", t.notes, "created", t.created,
                    "popularity", t.popularity, "series_count", counts.get(t.name)) + "/>");
        return page(p, "tags", attrs("order_by", orderBy, "sort_order", sortOrder), rows, 1000);
    }

    // ---- categories, releases, sources ----

    String categoryList(long id, boolean children) {
        List<String> rows = new ArrayList<>();
        for (Category c : categories.values())
            if (c.id != 0 && (children ? c.parent == id : categories.get(id).related.contains(c.id)))
                rows.add("<category" + attrs("id", c.id, "name", c.name, "parent_id", c.parent) + "/>");
        return root("categories", "", rows);
    }

    List<Release> releasesOf(long source) {
        return releases.values().stream().filter(r -> r.sources.contains(source)).collect(Collectors.toList());
    }

    String releaseList(Map<String, String> p, List<Release> list, boolean paged) throws BadRequest {
        String orderBy = p.getOrDefault("order_by", "release_id");
        // Ordering by realtime_start or realtime_end gives 0 for each release, so those orders
        // fall back to the release id. The rows always show today as their realtime period, with
        // the realtime parameters unread, which FRED does honour.
        Map<String, Function<Release, Comparable>> keys = Map.of("release_id", r -> r.id, "name", r -> r.name,
                "press_release", r -> r.link.isEmpty() ? 0 : 1, "realtime_start", r -> 0, "realtime_end", r -> 0);
        String sortOrder = sortOrder(p, orderBy, keys.keySet(), Set.of());
        list = new ArrayList<>(list);
        list.sort(order(keys.get(orderBy), sortOrder, Comparator.comparing(r -> r.id)));
        LocalDate today = LocalDate.now();
        List<String> rows = new ArrayList<>();
        for (Release r : list)
            rows.add("<release" + attrs("id", r.id, "realtime_start", today, "realtime_end", today, "name", r.name,
                    "press_release", !r.link.isEmpty()) + (r.link.isEmpty() ? "" : attrs("link", r.link)) + "/>");
        String a = attrs("realtime_start", today, "realtime_end", today, "order_by", orderBy, "sort_order", sortOrder);
        return paged ? page(p, "releases", a, rows, 1000) : root("releases", a, rows);
    }

    String releaseDates(Map<String, String> p) throws BadRequest {
        LocalDate rs = date(p, "realtime_start", LocalDate.now().withDayOfYear(1)), re = date(p, "realtime_end", END_OF_TIME);
        List<Object[]> dates = new ArrayList<>();
        for (Release r : releases.values())
            for (LocalDate d : r.dates) if (!d.isBefore(rs) && !d.isAfter(re)) dates.add(new Object[] { d, r });
        String orderBy = p.getOrDefault("order_by", "release_date");
        Map<String, Function<Object[], Comparable>> keys = Map.of("release_date", r -> (LocalDate) r[0],
                "release_id", r -> ((Release) r[1]).id, "release_name", r -> ((Release) r[1]).name);
        String sortOrder = sortOrder(p, orderBy, keys.keySet(), Set.of("release_date"));
        dates.sort(order(keys.get(orderBy), sortOrder, Comparator.comparing(r -> ((Release) r[1]).id)));
        List<String> rows = new ArrayList<>();
        for (Object[] d : dates)
            rows.add("<release_date" + attrs("release_id", ((Release) d[1]).id, "release_name", ((Release) d[1]).name) + ">" + d[0] + "</release_date>");
        return page(p, "release_dates", attrs("realtime_start", rs, "realtime_end", re, "order_by", orderBy, "sort_order", sortOrder), rows, 10000);
    }

    String sourceList(Map<String, String> p, List<Source> list, boolean paged) throws BadRequest {
        String orderBy = p.getOrDefault("order_by", "source_id");
        // As with releases, the realtime keys give 0 for each source, so those orders fall back to
        // the source id. Every row carries today as its realtime period, whatever realtime_start
        // and realtime_end ask for.
        Map<String, Function<Source, Comparable>> keys = Map.of("source_id", s -> s.id, "name", s -> s.name,
                "realtime_start", s -> 0, "realtime_end", s -> 0);
        String sortOrder = sortOrder(p, orderBy, keys.keySet(), Set.of());
        list = new ArrayList<>(list);
        list.sort(order(keys.get(orderBy), sortOrder, Comparator.comparing(s -> s.id)));
        LocalDate today = LocalDate.now();
        List<String> rows = new ArrayList<>();
        for (Source s : list)
            rows.add("<source" + attrs("id", s.id, "realtime_start", today, "realtime_end", today, "name", s.name)
                    + (s.link.isEmpty() ? "" : attrs("link", s.link)) + "/>");
        String a = attrs("realtime_start", today, "realtime_end", today, "order_by", orderBy, "sort_order", sortOrder);
        return paged ? page(p, "sources", a, rows, 1000) : root("sources", a, rows);
    }

    // ---- XML ----

    static String root(String name, String attrs, List<String> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<").append(name).append(attrs).append(">\n");
        for (String r : rows) sb.append("  ").append(r).append('\n');
        return sb.append("</").append(name).append(">\n").toString();
    }

    static String attrs(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }

    static LocalDate min(LocalDate a, LocalDate b) {
        return a.isBefore(b) ? a : b;
    }

    static LocalDate max(LocalDate a, LocalDate b) {
        return a.isAfter(b) ? a : b;
    }
}
