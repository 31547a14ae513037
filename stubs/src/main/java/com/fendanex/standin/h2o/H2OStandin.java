// Stand-in for an H2O cluster (the real server is not served here): a one-node cluster on the JDK's
// HTTP server that answers the REST calls that com.fendanex.h2o sends, on an in-memory frame store.
// Started as a jar the way an H2O jar is started:
//   java -jar fendanex-plugins-*-h2o.jar -ip 127.0.0.1 -port 54321 [-name NAME]
//        [-hash_login -login_conf FILE("user: password")] [-version V] (other H2O flags are accepted)
// or in-process with start(args). One handler a route, in ROUTES ("METHOD /path"; a path ending in
// /* matches any last segment).
package com.fendanex.standin.h2o;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class H2OStandin {

    public static final String VERSION = "3.46.0.6";

    /** An HTTP error with H2O's error reply. */
    public static class H2OError extends RuntimeException {
        final int status;

        public H2OError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A request: the part of the path after the route's prefix, the parameters, an uploaded file. */
    public static class Request {
        public String tail;
        public Map<String, String> params = new HashMap<>();
        public byte[] file;

        public String get(String name) {
            return params.get(name);
        }
    }

    @FunctionalInterface
    public interface Route {
        Object handle(H2OStandin s, Request req) throws Exception;
    }

    public static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    public final Map<String, Frame> frames = new ConcurrentHashMap<>();
    final Map<String, byte[]> rawFiles = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    final AtomicLong counter = new AtomicLong();
    public volatile String parseTimeZone = "UTC";

    String name = "H2O_standin";
    String version = VERSION;
    String ipPort;
    String login = null;
    long started = System.currentTimeMillis();
    HttpServer http;
    boolean exitOnShutdown = false;

    public static void main(String[] args) throws IOException {
        H2OStandin s = start(args);
        s.exitOnShutdown = true;
    }

    /** Starts a cluster with H2O's command-line flags (-ip, -port, -name, -login_conf, and -version). */
    public static H2OStandin start(String[] args) throws IOException {
        H2OStandin s = new H2OStandin();
        String ip = "127.0.0.1";
        int port = 54321;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "-ip": ip = v; i++; break;
                case "-port": port = Integer.parseInt(v); i++; break;
                case "-name": s.name = v; i++; break;
                case "-version": s.version = v; i++; break;
                // authorized() compares the whole trimmed file with "user: password" in plain
                // text, so only a one-line file with a plain password works; with -hash_login, H2O
                // reads a login file that may list several users, one per line.
                case "-login_conf": s.login = Files.readString(Path.of(v)).trim(); i++; break;
                // The values of these flags are read and dropped, so they have no effect here,
                // while H2O uses them to set its web address, thread count, working directory, log
                // directory, log level and log file size.
                case "-web_ip": case "-nthreads": case "-ice_root": case "-log_dir": case "-log_level":
                case "-max_log_file_size":
                    i++;
                    break;
                default:
                    break; // flags without a value: -hash_login, -allow_unsupported_java
            }
        }
        s.http = HttpServer.create(new InetSocketAddress(ip, port), 0);
        s.ipPort = ip + ":" + port;
        s.http.createContext("/", s::serve);
        s.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdown();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            if (login != null && !authorized(ex.getRequestHeaders().getFirst("Authorization")))
                throw new H2OError(401, "Unauthorized");
            Request req = new Request();
            Route route = route(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath(), req);
            if (route == null) throw new H2OError(404, "Resource " + ex.getRequestURI().getPath() + " not found");
            readParams(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.startsWith("multipart/form-data")) req.file = multipartFile(body, ctype);
            else readParams(new String(body, StandardCharsets.UTF_8), req.params);
            reply = route.handle(this, req);
        } catch (H2OError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Rapids.RapidsException e) {
            status = 400;
            reply = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(e.toString());
        }
        byte[] out = (reply instanceof byte[] ? (byte[]) reply : Json.write(reply).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "text/csv" : "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        if (reply instanceof Map && ((Map<?, ?>) reply).containsKey("shutdown")) {
            new Thread(() -> {
                stop();
                if (exitOnShutdown) System.exit(0);
            }).start();
        }
    }

    static Map<String, Object> error(String msg) {
        // The error reply has only the schema type, msg and exception_msg, while H2O's H2OErrorV3
        // reply also carries fields such as http_status, dev_msg, exception_type and stacktrace.
        return Json.obj("__meta", Json.obj("schema_type", "H2OError"), "msg", msg, "exception_msg", msg);
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String up = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = up.indexOf(':');
        return colon > 0 && login.equals(up.substring(0, colon) + ": " + up.substring(colon + 1));
    }

    private static Route route(String key, Request req) {
        Route r = ROUTES.get(key);
        if (r != null) return r;
        int slash = key.lastIndexOf('/');
        r = ROUTES.get(key.substring(0, slash) + "/*");
        if (r != null) req.tail = URLDecoder.decode(key.substring(slash + 1), StandardCharsets.UTF_8);
        return r;
    }

    private static void readParams(String s, Map<String, String> params) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            params.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The content of the first part of a multipart body. */
    private static byte[] multipartFile(byte[] body, String ctype) {
        String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) throw new H2OError(400, "malformed multipart body");
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    public Frame frame(String id) {
        Frame f = frames.get(id);
        if (f == null) throw new H2OError(404, "Object '" + id + "' not found for argument: key");
        return f;
    }

    static List<?> listParam(Request req, String name) {
        String v = req.get(name);
        if (v == null || v.isEmpty()) return null;
        Object o = Json.parse(v);
        return o instanceof List ? (List<?>) o : Collections.singletonList(o);
    }

    Map<String, Object> doneJob(String dest, String exception) {
        String key = "$03017f00000132d4ffffffff$_" + counter.incrementAndGet();
        Map<String, Object> job = Json.obj("key", Json.obj("name", key), "dest", Json.obj("name", dest),
                "status", exception == null ? "DONE" : "FAILED", "progress", exception == null ? 1.0 : 0.0,
                "exception", exception);
        jobs.put(key, job);
        return job;
    }

    // ---- the routes ----

    static {
        RapidsExpr.register();
        RapidsFrames.register();
        ROUTES.put("GET /3/Cloud", (s, req) -> {
            Runtime rt = Runtime.getRuntime();
            Map<String, Object> node = Json.obj("ip_port", s.ipPort, "healthy", true,
                    "num_cpus", (long) rt.availableProcessors(), "cpus_allowed", (long) rt.availableProcessors(),
                    "free_mem", rt.maxMemory() - rt.totalMemory() + rt.freeMemory(),
                    "free_disk", new File(".").getUsableSpace(), "pid", ProcessHandle.current().pid());
            // cloud_size, build_age and locked are fixed values here, while H2O reports its real
            // node count, the time since its build and whether the cloud is locked.
            return Json.obj("version", s.version, "build_age", "0 days", "cloud_name", s.name,
                    "cloud_size", 1L, "cloud_uptime_millis", System.currentTimeMillis() - s.started,
                    "cloud_internal_timezone", "UTC", "datafile_parser_timezone", s.parseTimeZone,
                    "locked", true, "bad_nodes", 0L, "internal_security_enabled", false,
                    "nodes", List.of(node));
        });
        ROUTES.put("POST /4/sessions", (s, req) -> Json.obj("session_key", "_sid" + s.counter.incrementAndGet()));
        // The Core list is empty and the API list names only three entries, while H2O lists the
        // extensions it has loaded.
        ROUTES.put("GET /3/Capabilities/Core", (s, req) -> Json.obj("capabilities", List.of()));
        ROUTES.put("GET /3/Capabilities/API", (s, req) -> Json.obj("capabilities",
                List.of(Json.obj("name", "Rapids"), Json.obj("name", "Frames"), Json.obj("name", "Parse"))));
        ROUTES.put("POST /3/Shutdown", (s, req) -> Json.obj("shutdown", true));
        ROUTES.put("DELETE /3/DKV", (s, req) -> {
            s.frames.clear();
            s.rawFiles.clear();
            return Json.obj();
        });
        ROUTES.put("POST /99/Rapids", (s, req) -> {
            String ast = req.get("ast");
            if (ast == null) throw new H2OError(400, "ast required");
            Object v = new Rapids(s).eval(Rapids.read(ast));
            if (v instanceof Frame)
                return Json.obj("num_rows", (long) ((Frame) v).rows(), "num_cols", (long) ((Frame) v).cols.size());
            if (v instanceof Double) return Json.obj("scalar", v);
            if (v instanceof String) return Json.obj("string", v);
            return Json.obj("funstr", String.valueOf(v));
        });
        ROUTES.put("GET /3/Frames", (s, req) -> {
            List<Object> l = new ArrayList<>();
            for (String id : new java.util.TreeSet<>(s.frames.keySet())) {
                Frame f = s.frames.get(id);
                l.add(Json.obj("frame_id", Json.obj("name", id), "byte_size", f.byteSize(),
                        "rows", (long) f.rows(), "columns", (long) f.cols.size()));
            }
            return Json.obj("frames", l);
        });
        ROUTES.put("GET /3/Frames/*", (s, req) -> {
            Frame f = s.frame(req.tail);
            int count = req.get("row_count") != null ? Integer.parseInt(req.get("row_count")) : 100;
            int offset = req.get("row_offset") != null ? Integer.parseInt(req.get("row_offset")) : 0;
            return Json.obj("frames", List.of(f.json(req.tail, offset, count)));
        });
        ROUTES.put("DELETE /3/Frames/*", (s, req) -> {
            s.frame(req.tail);
            s.frames.remove(req.tail);
            return Json.obj();
        });
        ROUTES.put("GET /3/DownloadDataset", (s, req) ->
                s.frame(req.get("frame_id")).toCsv().getBytes(StandardCharsets.UTF_8));
        ROUTES.put("GET /3/Jobs/*", (s, req) -> {
            Map<String, Object> job = s.jobs.get(req.tail);
            if (job == null) throw new H2OError(404, "Job " + req.tail + " not found");
            return Json.obj("jobs", List.of(job));
        });
        ROUTES.put("POST /3/ImportFilesMulti", (s, req) -> {
            List<String> dests = new ArrayList<>();
            List<String> fails = new ArrayList<>();
            String pattern = req.get("pattern");
            for (Object o : listParam(req, "paths")) {
                File f = new File(String.valueOf(o));
                File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
                if (files == null || !f.exists()) {
                    fails.add(f.getPath());
                    continue;
                }
                java.util.Arrays.sort(files);
                for (File g : files) {
                    if (g.isDirectory() || (pattern != null && !pattern.isEmpty() && !g.getName().matches(pattern)))
                        continue;
                    String key = "nfs://" + g.getAbsolutePath();
                    // The file's bytes are read into memory at import time, while H2O's import
                    // only registers the file and reads its data when the file is parsed.
                    s.rawFiles.put(key, Files.readAllBytes(g.toPath()));
                    dests.add(key);
                }
            }
            if (dests.isEmpty()) throw new H2OError(400, "File " + fails + " does not exist");
            return Json.obj("destination_frames", dests, "fails", fails);
        });
        ROUTES.put("POST /3/PostFile", (s, req) -> {
            if (req.file == null) throw new H2OError(400, "no file in the request");
            String key = req.get("destination_frame") != null ? req.get("destination_frame")
                    : "upload_" + UUID.randomUUID().toString().replace("-", "");
            s.rawFiles.put(key, req.file);
            return Json.obj("destination_frame", key, "total_bytes", (long) req.file.length);
        });
        ROUTES.put("POST /3/ParseSetup", (s, req) -> {
            List<?> sources = listParam(req, "source_frames");
            if (sources == null || sources.isEmpty()) throw new H2OError(400, "source_frames required");
            String text = s.rawText(String.valueOf(sources.get(0)));
            char sep = req.get("separator") != null ? (char) Integer.parseInt(req.get("separator")) : Frame.guessSeparator(text);
            List<String[]> rows = Frame.split(text, sep);
            int header = req.get("check_header") != null ? Integer.parseInt(req.get("check_header")) : 0;
            if (header == 0) header = Frame.guessHeader(rows);
            int ncols = 0;
            for (String[] r : rows) ncols = Math.max(ncols, r.length);
            List<String> names = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (int j = 0; j < ncols; j++) {
                names.add(header == 1 && j < rows.get(0).length ? Frame.unmark(rows.get(0)[j]) : "C" + (j + 1));
                types.add(Frame.guessType(rows, header == 1 ? 1 : 0, j));
            }
            List<Object> src = new ArrayList<>();
            for (Object o : sources) src.add(Json.obj("name", String.valueOf(o)));
            String first = String.valueOf(sources.get(0));
            String dest = new File(first.replaceFirst("^nfs://", "")).getName().replaceAll("\\W", "_") + ".hex";
            // parse_type is always CSV and chunk_size is a fixed value here, while H2O detects the
            // file format and works out the chunk size from the data and the cluster.
            return Json.obj("destination_frame", dest, "parse_type", "CSV", "separator", (long) sep,
                    "single_quotes", false, "check_header", (long) header, "number_columns", (long) ncols,
                    "chunk_size", 4194304L, "column_names", header == 1 ? names : null, "column_types", types,
                    "source_frames", src);
        });
        ROUTES.put("POST /3/Parse", (s, req) -> {
            List<?> sources = listParam(req, "source_frames");
            String dest = req.get("destination_frame");
            if (sources == null || dest == null) throw new H2OError(400, "source_frames and destination_frame required");
            // The parse runs to its end inside this request, so the returned job is already DONE
            // or FAILED, while H2O returns a job that is still running and that the client polls
            // on /3/Jobs.
            String exception = null;
            try {
                char sep = (char) Integer.parseInt(req.get("separator"));
                int header = Integer.parseInt(req.get("check_header"));
                List<String[]> rows = new ArrayList<>();
                for (Object src : sources) {
                    List<String[]> r = Frame.split(s.rawText(String.valueOf(src)), sep);
                    rows.addAll(header == 1 && !rows.isEmpty() ? r.subList(1, r.size()) : r);
                }
                List<?> types = listParam(req, "column_types");
                List<?> names = listParam(req, "column_names");
                String[] tn = new String[types.size()];
                String[] nn = new String[types.size()];
                for (int j = 0; j < tn.length; j++) {
                    tn[j] = String.valueOf(types.get(j));
                    nn[j] = names != null ? String.valueOf(names.get(j)) : "C" + (j + 1);
                }
                Set<Integer> skip = new HashSet<>();
                List<?> skipped = listParam(req, "skipped_columns");
                if (skipped != null) for (Object o : skipped) skip.add(((Number) o).intValue());
                List<Set<String>> na = null;
                List<?> nas = listParam(req, "na_strings");
                if (nas != null) {
                    na = new ArrayList<>();
                    for (Object o : nas) na.add(Frame.set(o instanceof List ? (List<?>) o : List.of(o)));
                }
                Frame f = Frame.fromRows(rows, header == 1 ? 1 : 0, nn, tn, skip, na, ZoneId.of(s.parseTimeZone));
                s.frames.put(dest, f);
                if (!"false".equals(req.get("delete_on_done")))
                    for (Object src : sources) s.rawFiles.remove(String.valueOf(src));
            } catch (RuntimeException e) {
                exception = "Parse failed: " + e;
            }
            return Json.obj("job", s.doneJob(dest, exception));
        });
    }

    String rawText(String key) {
        byte[] b = rawFiles.get(key);
        if (b == null) throw new H2OError(404, "Object '" + key + "' not found");
        return new String(b, StandardCharsets.UTF_8);
    }
}
