// A stand-in for the app's HTTP server, which cannot be had here. It keeps its state (accounts, doctors,
// hospitals, ratings, favourites, bookings, wallets, memberships, OTPs, push tokens) in memory, seeded
// from seed.json (on the classpath as /server/seed.json), and computes every reply from that state.
// The requests and replies follow shared/PROTOCOL.md.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final String P = "#param#", PR = "#pram#";
    private static final String[] DOCTOR_KEYS = {"Doctor_id", "clinici_id", "Name", "specialization", "city", "Clinic_Name",
            "Address", "Fees", "Fee_with_sc", "Timings", "Degree", "Experience", "doctor_info", "Profile_Image",
            "Payment_mode", "offer_text", "offer_amount", "slots", "hospital_id"};
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DMY_LOOSE = DateTimeFormatter.ofPattern("d/M/yyyy");
    private static final DateTimeFormatter FULL = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d-MMM-yyyy").toFormatter(Locale.ENGLISH);
    private static final DateTimeFormatter IDATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Random random = new Random();

    // State, guarded by synchronized(this).
    private final List<String> cities = new ArrayList<>(), specialisations = new ArrayList<>();
    private final List<String[]> sliders = new ArrayList<>(), hospitalSliders = new ArrayList<>(); // {image, caption}
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();   // by User_Id
    private final Map<String, Map<String, String>> doctors = new LinkedHashMap<>();    // by Doctor_id
    private final Map<String, Set<LocalDate>> leaves = new HashMap<>();                // Doctor_id -> leave dates
    private final Map<String, Map<String, String>> hospitals = new LinkedHashMap<>();  // by hospital_id
    private final Map<String, Map<String, Double>> ratings = new HashMap<>();          // Doctor_id -> User_id -> rating
    private final Map<String, Set<String>> favourites = new HashMap<>();               // User_id -> clinic ids
    private final Map<String, Map<String, String>> bookings = new LinkedHashMap<>();   // by Patient_Id
    private final Map<String, Map<String, String>> memberships = new LinkedHashMap<>();// by membership_id
    private final Map<String, String> otps = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextUser = 1, nextPatient = 1001, nextMember = 1000, nextUpload = 1;

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "app-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
    }

    public static AppServer start() throws IOException {
        AppServer s = new AppServer();
        s.http.start();
        return s;
    }

    public String url() { return base + "/Service.aspx"; }

    public synchronized String otp(String mobile) { return otps.get(mobile); }

    public synchronized String token(String userId) { return tokens.get(userId); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        AppServer s = start();
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed

    private void seed() throws IOException {
        JSONObject seed;
        try (InputStream in = AppServer.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new IOException("/server/seed.json is not on the classpath");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) { throw new IOException(e); }
        try {
            JSONArray a = seed.getJSONArray("cities");
            for (int i = 0; i < a.length(); i++) cities.add(a.getString(i));
            a = seed.getJSONArray("specialisations");
            for (int i = 0; i < a.length(); i++) specialisations.add(a.getString(i));
            for (JSONObject o : objs(seed, "sliders")) sliders.add(new String[]{o.getString("image"), o.getString("caption")});
            for (JSONObject o : objs(seed, "hospital_sliders")) hospitalSliders.add(new String[]{o.getString("image"), o.getString("caption")});
            for (JSONObject o : objs(seed, "hospitals")) hospitals.put(o.getString("hospital_id"), strings(o));
            for (JSONObject o : objs(seed, "doctors")) {
                Map<String, String> d = strings(o);
                Set<LocalDate> l = new HashSet<>();
                JSONArray ld = o.optJSONArray("leave_dates");
                for (int i = 0; ld != null && i < ld.length(); i++) l.add(LocalDate.parse(ld.getString(i)));
                doctors.put(d.get("Doctor_id"), d);
                leaves.put(d.get("Doctor_id"), l);
            }
            for (JSONObject o : objs(seed, "accounts")) {
                Map<String, String> acc = strings(o);
                accounts.put(acc.get("User_Id"), acc);
                nextUser = Math.max(nextUser, num(acc.get("User_Id")) + 1);
            }
            for (JSONObject o : objs(seed, "memberships")) {
                Map<String, String> m = strings(o);
                memberships.put(m.get("membership_id"), m);
                nextMember = Math.max(nextMember, num(m.get("membership_id").replaceAll("\\D", "")) + 1);
            }
            for (JSONObject o : objs(seed, "ratings"))
                ratings.computeIfAbsent(o.getString("Doctor_id"), k -> new HashMap<>()).put(o.getString("User_id"), Double.parseDouble(o.getString("Rating")));
            for (JSONObject o : objs(seed, "favourites"))
                favourites.computeIfAbsent(o.getString("User_id"), k -> new LinkedHashSet<>()).add(o.getString("clinic_id"));
            for (JSONObject o : objs(seed, "bookings")) {
                Map<String, String> b = strings(o);
                LocalDate day = "previous_month".equals(b.remove("when")) ? LocalDate.now().minusMonths(1) : LocalDate.now();
                Map<String, String> d = doctors.get(b.get("Doctor_id"));
                b.putIfAbsent("clinici_id", d.get("clinici_id"));
                b.putIfAbsent("Fees", d.get("Fees"));
                b.putIfAbsent("Mobile", accounts.containsKey(b.get("User_id")) ? accounts.get(b.get("User_id")).get("Mobile") : "");
                b.putIfAbsent("Type", "Booking");
                addBooking(b, day, day.format(DMY));
            }
        } catch (org.json.JSONException e) { throw new IOException("bad seed.json: " + e, e); }
    }

    private static List<JSONObject> objs(JSONObject o, String key) throws org.json.JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static Map<String, String> strings(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.opt(k);
            if (!(v instanceof JSONArray)) m.put(k, String.valueOf(v));
        }
        return m;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) { serveImage(ex, path.substring(8)); return; }
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, String[]> files = new LinkedHashMap<>(); // part name -> {filename}
            List<byte[]> fileBytes = new ArrayList<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
            if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(body, ct, p, files, fileBytes);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), p);
            String reply;
            synchronized (this) {
                Map<String, String> shown = new LinkedHashMap<>(p);
                String id = shown.remove("RequestId");
                files.forEach((k, v) -> shown.put(k, "<file " + v[0] + ">"));
                System.out.println("[server] RequestId=" + (id == null ? "" : id) + " " + shown);
                String image = null;
                if (!fileBytes.isEmpty()) {
                    String fn = files.values().iterator().next()[0];
                    String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
                    if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".png";
                    image = "upload_" + (nextUpload++) + ext;
                    uploads.put(image, fileBytes.get(0));
                }
                reply = dispatch(id == null ? "" : id, p, image);
            }
            send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) { data = uploads.get(name); }
        if (data == null && name.matches("[A-Za-z0-9_.-]+")) {
            try (InputStream in = AppServer.class.getResourceAsStream("/server/" + name)) { if (in != null) data = in.readAllBytes(); }
        }
        if (data == null) { send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "image/png";
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");

    private static void parseMultipart(byte[] body, String ct, Map<String, String> p, Map<String, String[]> files, List<byte[]> fileBytes) {
        Matcher bm = BOUNDARY.matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(hdrEnd + 4, end), end);
                Matcher nm = NAME.matcher(headers), fm = FILENAME.matcher(headers);
                if (nm.find()) {
                    String name = nm.group(1) != null ? nm.group(1) : nm.group(2);
                    if (fm.find()) {
                        files.put(name, new String[]{fm.group(1) != null ? fm.group(1) : fm.group(2)});
                        fileBytes.add(content);
                    } else p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- requests

    private String dispatch(String id, Map<String, String> p, String image) {
        switch (id) {
            case "8325101": {
                String mobile = g(p, "Mobile");
                if (mobile.isEmpty()) return "Please enter your mobile number";
                String otp = String.valueOf(1000 + random.nextInt(9000));
                otps.put(mobile, otp);
                System.out.println("[server] SMS to " + mobile + ": OTP " + otp);
                return "success" + P + (byMobile(mobile) == null ? "need_verified" : "verified");
            }
            case "8325102": {
                String mobile = g(p, "Mobile"), otp = otps.get(mobile);
                if (otp == null || !otp.equals(g(p, "Otp"))) return "Invalid OTP";
                Map<String, String> acc = byMobile(mobile);
                return acc == null ? "success" : login(acc);
            }
            case "8325102A": {
                Map<String, String> acc = byMobile(g(p, "Mobile"));
                if (acc == null || g(p, "Password").isEmpty() || !acc.get("Password").equals(g(p, "Password"))) return "Invalid mobile number or password";
                return login(acc);
            }
            case "8325103": {
                String uid = g(p, "User_id");
                Map<String, String> acc;
                if (uid.isEmpty()) {
                    if (g(p, "Name").trim().isEmpty()) return "Please enter your name";
                    String mobile = g(p, "Mobile");
                    if (mobile.isEmpty()) return "Please verify your mobile number";
                    acc = byMobile(mobile);
                    if (acc == null) {
                        acc = new LinkedHashMap<>();
                        acc.put("User_Id", String.valueOf(nextUser++));
                        acc.put("User_Type", "User");
                        acc.put("Mobile", mobile);
                        acc.put("Password", "");
                        acc.put("wallet", "0");
                        accounts.put(acc.get("User_Id"), acc);
                    }
                } else {
                    acc = accounts.get(uid);
                    if (acc == null) return "User not found";
                    if (g(p, "Name").trim().isEmpty()) return "Please enter your name";
                }
                acc.put("Name", g(p, "Name").trim());
                acc.put("Email_id", g(p, "Email_id").trim());
                return login(acc);
            }
            case "8325113": {
                if (g(p, "token").isEmpty()) return "No token";
                tokens.put(g(p, "User_id"), g(p, "token"));
                return "success";
            }
            case "8325111": return "success" + P + new JSONArray(cities);
            case "854151": {
                JSONArray a = new JSONArray(), h = new JSONArray();
                for (String[] s : sliders) a.put(obj("image", img(s[0]), "caption", s[1]));
                for (String[] s : hospitalSliders) h.put(obj("hospitalimage_path", img(s[0]), "hospital_caption", s[1]));
                return "success" + PR + a + PR + h;
            }
            case "854171": return "success" + PR + new JSONArray(specialisations);
            case "8325104": return "success" + P + doctorRows(d -> true);
            case "8325104A": {
                String hid = g(p, "Doctor_id");
                if (!hospitals.containsKey(hid)) return "Hospital not found";
                return "success" + P + doctorRows(d -> hid.equals(d.get("hospital_id")));
            }
            case "8325112": return "success" + P + doctorRows(d -> d.get("city").equalsIgnoreCase(g(p, "City")));
            case "854172": return "success" + P + doctorRows(d -> d.get("specialization").equalsIgnoreCase(g(p, "specialisation")));
            case "8325127": return "success" + P + doctorRows(d -> hasOffer(d) && d.get("city").equalsIgnoreCase(g(p, "City")));
            case "8325128": return "success" + P + doctorRows(d -> hasOffer(d) && d.get("specialization").equalsIgnoreCase(g(p, "specialisation")));
            case "8325108": {
                Set<String> f = favourites.getOrDefault(g(p, "User_id"), Collections.emptySet());
                return "success" + P + doctorRows(d -> f.contains(d.get("clinici_id")));
            }
            case "8325107": {
                if (!accounts.containsKey(g(p, "User_id"))) return "User not found";
                if (byClinic(g(p, "clinic_id")) == null) return "Clinic not found";
                favourites.computeIfAbsent(g(p, "User_id"), k -> new LinkedHashSet<>()).add(g(p, "clinic_id"));
                return "success";
            }
            case "8325105": {
                if (!doctors.containsKey(g(p, "Doctor_id"))) return "Doctor not found";
                if (!accounts.containsKey(g(p, "User_id"))) return "User not found";
                double r;
                try { r = Double.parseDouble(g(p, "Rating")); } catch (NumberFormatException e) { return "Invalid rating"; }
                if (r < 0 || r > 5) return "Invalid rating";
                ratings.computeIfAbsent(g(p, "Doctor_id"), k -> new HashMap<>()).put(g(p, "User_id"), r);
                return "success";
            }
            case "8325109": {
                Map<String, String> d = byClinic(g(p, "Clininc_Id"));
                if (d == null) return "Clinic not found";
                LocalDate day = firstDate(g(p, "date"), g(p, "idate"));
                if (day == null) return "Invalid date";
                return "success" + P + freeSlots(d, day);
            }
            case "989898999": {
                Map<String, String> d = doctors.get(g(p, "Doctor_id"));
                if (d == null) d = byClinic(g(p, "Clinici_id"));
                if (d == null) return "Doctor not found";
                LocalDate day = firstDate(g(p, "Userdate"), g(p, "full_date"));
                if (day == null) return "Invalid date";
                return "success" + P + (leaves.getOrDefault(d.get("Doctor_id"), Set.of()).contains(day) ? "No" : "Yes");
            }
            case "8325106": return book(p);
            case "12344444": case "8325116": {
                List<String> ids = doctorIds(g(p, "Doctor_id"));
                return "success" + P + inPeriod(ids, 0).size() + P + inPeriod(ids, 1).size() + P + inPeriod(ids, 2).size();
            }
            case "8325106PA": case "8325107q": {
                Map<String, String> acc = accounts.get(g(p, "User_id"));
                if (acc == null) return "User not found";
                double w = wallet(acc);
                return "success" + P + (id.equals("8325106PA") ? String.valueOf((long) Math.floor(w)) : fmt(w));
            }
            case "8325106W": {
                Map<String, String> acc = accounts.get(g(p, "User_id"));
                if (acc == null) return "User not found";
                double amount = dbl(g(p, "Amount"), Double.NaN);
                if (Double.isNaN(amount) || amount < 0) return "Invalid amount";
                if ("1".equals(g(p, "isOffer"))) amount += dbl(g(p, "offer_amount"), 0);
                acc.put("wallet", fmt(wallet(acc) + amount));
                return "success";
            }
            case "8325106DE": {
                Map<String, String> acc = accounts.get(g(p, "User_id"));
                if (acc == null) return "User not found";
                double amount = dbl(g(p, "Amount"), Double.NaN);
                if (Double.isNaN(amount) || amount < 0) return "Invalid amount";
                if (amount > wallet(acc) + 1e-9) return "Insufficient balance in your wallet";
                acc.put("wallet", fmt(wallet(acc) - amount));
                return "success";
            }
            case "8325110": {
                String uid = g(p, "User_id");
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> b : bookings.values()) if (uid.equals(b.get("User_id"))) l.add(b);
                l.sort(Comparator.comparing((Map<String, String> b) -> b.get("idate")).thenComparing(b -> num(b.get("Patient_Id"))).reversed());
                return "success" + P + bookingRows(l);
            }
            case "8325117": case "8325117A": return "success" + P + bookingRows(inPeriod(doctorIds(g(p, "Doctor_id")), 0));
            case "8325118": case "8325118A": return "success" + P + bookingRows(inPeriod(doctorIds(g(p, "Doctor_id")), 1));
            case "8325119": case "8325119A": return "success" + P + bookingRows(inPeriod(doctorIds(g(p, "Doctor_id")), 2));
            case "8325114": {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> b : inPeriod(doctorIds(g(p, "Doctor_id")), 0))
                    if (!"Checked In".equals(b.get("Check_In_Status"))) l.add(b);
                return "success" + P + bookingRows(l);
            }
            case "8325115": {
                Map<String, String> b = bookings.get(g(p, "Patient_Id"));
                if (b == null) return "Patient not found";
                b.put("Check_In_Status", "Checked In");
                b.put("Remarks_By_Dr", g(p, "Remarks_By_Dr"));
                return "success";
            }
            case "8325123": {
                Map<String, String> b = bookings.get(g(p, "Patient_id"));
                if (b == null) return "Patient not found";
                return "success" + P + bookingRow(b);
            }
            case "8325120": {
                Map<String, String> acc = byMobile(g(p, "Mobile"));
                if (acc == null) return "Account not found";
                Map<String, String> target = "Doctor".equals(acc.get("User_Type")) && doctors.containsKey(acc.get("Doctor_id"))
                        ? doctors.get(acc.get("Doctor_id")) : acc;
                if (g(p, "Name").trim().isEmpty()) return "Please enter your name";
                target.put("Name", g(p, "Name").trim());
                acc.put("Name", g(p, "Name").trim());
                target.put("Degree", g(p, "Degree"));
                target.put("Experience", g(p, "Experience"));
                if (image != null) target.put("Profile_Image", image);
                return "success" + P + userDetails(acc);
            }
            case "8325122": {
                String from = g(p, "Start_Date"), to = g(p, "End_Date");
                if (!from.matches("\\d{8}") || !to.matches("\\d{8}")) return "Please select the dates";
                double online = 0, clinic = 0, total = 0;
                for (Map<String, String> b : bookings.values()) {
                    if (!b.get("Doctor_id").equals(g(p, "Doctor_id"))) continue;
                    String d = b.get("idate");
                    if (d.compareTo(from) < 0 || d.compareTo(to) > 0) continue;
                    double fee = dbl(b.get("Fees"), 0);
                    if ("1".equals(b.get("Payement_status"))) online += fee;
                    if ("0".equals(b.get("Payement_status"))) clinic += fee;
                    total += fee;
                }
                return "success" + P + fmt(online) + P + fmt(clinic) + P + fmt(total);
            }
            case "8325129": {
                double sum = 0;
                for (Map<String, String> b : bookings.values())
                    if (b.get("Doctor_id").equals(g(p, "drId")) && "1".equals(b.get("Payement_status"))) sum += dbl(b.get("Fees"), 0);
                return new JSONArray().put(obj("reedem_amount", fmt(sum))).toString();
            }
            case "8325126": {
                JSONArray a = new JSONArray();
                for (Map<String, String> m : memberships.values())
                    if (m.get("User_id").equals(g(p, "userid")))
                        a.put(obj("istatus", m.get("istatus"), "membership_id", m.get("membership_id"), "is_agent", m.get("is_agent")));
                return a.toString();
            }
            case "5685265": {
                String uid = g(p, "User_id");
                if (!accounts.containsKey(uid)) return "User not found";
                for (Map<String, String> m : memberships.values()) if (m.get("User_id").equals(uid)) return "allready member";
                Map<String, String> m = new LinkedHashMap<>(p);
                m.remove("RequestId");
                String mid = "M" + (nextMember++);
                m.put("membership_id", mid);
                m.put("istatus", "0");
                m.put("is_agent", "0");
                m.put("agentId", g(p, "agentId"));
                memberships.put(mid, m);
                return "success" + PR + mid;
            }
            case "8325131": {
                JSONArray a = new JSONArray();
                for (Map<String, String> m : memberships.values())
                    if (!g(p, "userid").isEmpty() && g(p, "userid").equals(m.get("agentId"))) a.put(new JSONObject(m));
                return a.toString();
            }
            case "8325132": {
                String mobile = g(p, "mobile_no");
                if (mobile.isEmpty()) return "not found";
                for (Map<String, String> m : memberships.values()) {
                    Map<String, String> u = accounts.get(m.get("User_id"));
                    if (mobile.equals(m.get("contact_no")) || (u != null && mobile.equals(u.get("Mobile")))) return "allready member";
                }
                Map<String, String> u = byMobile(mobile);
                if (u == null || !"User".equals(u.get("User_Type"))) return "not found";
                return "user#" + new JSONArray().put(obj("User_Id", u.get("User_Id"), "Name", u.get("Name"), "Mobile", u.get("Mobile")));
            }
            default: return "Unknown request";
        }
    }

    private String book(Map<String, String> p) {
        Map<String, String> d = byClinic(g(p, "clininc_id"));
        if (d == null) d = doctors.get(g(p, "Doctor_id"));
        if (d == null) return "Doctor not found";
        if (g(p, "name").trim().isEmpty()) return "Please enter the patient's name";
        LocalDate day = firstDate(g(p, "date"), g(p, "full_date"), g(p, "idate"));
        if (day == null) return "Please select a date";
        if (freeSlots(d, day) <= 0) return "No free slot on this date";
        Map<String, String> b = new LinkedHashMap<>();
        b.put("Doctor_id", d.get("Doctor_id"));
        b.put("clinici_id", d.get("clinici_id"));
        b.put("User_id", g(p, "User_id"));
        b.put("Mobile", g(p, "Mobile"));
        b.put("P_Name", g(p, "name").trim());
        b.put("Fathers_Name", g(p, "fathers_name"));
        b.put("Gender", g(p, "gender"));
        b.put("age", g(p, "age"));
        b.put("address_1", g(p, "address_1"));
        b.put("address_2", g(p, "address_2"));
        b.put("p_District", g(p, "district"));
        b.put("P_Pin", g(p, "pin"));
        b.put("Contact_No", g(p, "contact_no"));
        b.put("Adhar_No", g(p, "adhar_no"));
        b.put("Remarks_By_Patient", g(p, "Remark"));
        b.put("Fees", g(p, "fee").isEmpty() ? d.get("Fees") : g(p, "fee"));
        b.put("Payement_status", g(p, "payment_mode").isEmpty() ? "0" : g(p, "payment_mode"));
        b.put("transaction_id", g(p, "transaction_id"));
        b.put("Type", g(p, "Type"));
        String dateText = g(p, "date").isEmpty() ? day.format(DMY) : g(p, "date");
        return "success" + P + new JSONArray().put(bookingRow(addBooking(b, day, dateText)));
    }

    private Map<String, String> addBooking(Map<String, String> b, LocalDate day, String dateText) {
        String idate = day.format(IDATE);
        int n = 1;
        for (Map<String, String> o : bookings.values())
            if (o.get("Doctor_id").equals(b.get("Doctor_id")) && o.get("idate").equals(idate)) n++;
        String pid = String.valueOf(nextPatient++);
        b.put("Patient_Id", pid);
        b.put("patient_no", String.valueOf(n));
        b.put("booking_date", dateText);
        b.put("full_date", day.format(FULL));
        b.put("idate", idate);
        b.putIfAbsent("Check_In_Status", "Pending");
        b.putIfAbsent("Remarks_By_Dr", "");
        for (String k : new String[]{"Fathers_Name", "Gender", "age", "address_1", "address_2", "p_District", "P_Pin",
                "Contact_No", "Adhar_No", "Remarks_By_Patient", "transaction_id", "Mobile", "Type"}) b.putIfAbsent(k, "");
        bookings.put(pid, b);
        return b;
    }

    // ---------------------------------------------------------------- helpers

    private static String g(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v; }

    private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    private static double dbl(String s, double dflt) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return dflt; } }

    private static String fmt(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((long) Math.rint(v));
        return new java.math.BigDecimal(String.format(Locale.ROOT, "%.2f", v)).stripTrailingZeros().toPlainString();
    }

    private static double wallet(Map<String, String> acc) { return dbl(acc.getOrDefault("wallet", "0"), 0); }

    private static JSONObject obj(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return new JSONObject(m);
    }

    private String img(String name) {
        if (name == null || name.isEmpty()) return "";
        return name.startsWith("http") ? name : base + "/images/" + name;
    }

    /** Parses the first of the given texts that is a date: dd/MM/yyyy, dd-MMM-yyyy, yyyyMMdd or yyyy-MM-dd. */
    private static LocalDate firstDate(String... texts) {
        for (String t : texts) {
            if (t == null || t.trim().isEmpty()) continue;
            String s = t.trim().replace("Sept", "Sep").replace("SEPT", "SEP");
            for (DateTimeFormatter f : new DateTimeFormatter[]{DMY_LOOSE, FULL, IDATE, DateTimeFormatter.ISO_LOCAL_DATE}) {
                try { return LocalDate.parse(s, f); } catch (Exception ignored) { }
            }
        }
        return null;
    }

    private Map<String, String> byMobile(String mobile) {
        for (Map<String, String> a : accounts.values()) if (a.get("Mobile").equals(mobile)) return a;
        return null;
    }

    private Map<String, String> byClinic(String clinicId) {
        for (Map<String, String> d : doctors.values()) if (d.get("clinici_id").equals(clinicId)) return d;
        return null;
    }

    private static boolean hasOffer(Map<String, String> d) {
        String t = d.getOrDefault("offer_text", "");
        return !t.trim().isEmpty() && !t.equals("null");
    }

    private int freeSlots(Map<String, String> d, LocalDate day) {
        String idate = day.format(IDATE);
        int used = 0;
        for (Map<String, String> b : bookings.values())
            if (b.get("clinici_id").equals(d.get("clinici_id")) && b.get("idate").equals(idate)) used++;
        return Math.max(0, num(d.get("slots")) - used);
    }

    /** A hospital's id stands for its doctors; a doctor's id for that doctor. */
    private List<String> doctorIds(String id) {
        List<String> l = new ArrayList<>();
        if (hospitals.containsKey(id)) {
            for (Map<String, String> d : doctors.values()) if (id.equals(d.get("hospital_id"))) l.add(d.get("Doctor_id"));
        } else if (doctors.containsKey(id)) l.add(id);
        return l;
    }

    /** Bookings of those doctors: 0 today, 1 this month, 2 previous month; by date, then number. */
    private List<Map<String, String>> inPeriod(List<String> doctorIds, int period) {
        LocalDate now = LocalDate.now();
        String today = now.format(IDATE), month = today.substring(0, 6), prev = now.minusMonths(1).format(IDATE).substring(0, 6);
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> b : bookings.values()) {
            if (!doctorIds.contains(b.get("Doctor_id"))) continue;
            String d = b.get("idate");
            if (period == 0 ? d.equals(today) : d.startsWith(period == 1 ? month : prev)) l.add(b);
        }
        l.sort(Comparator.comparing((Map<String, String> b) -> b.get("idate")).thenComparing(b -> num(b.get("patient_no")))
                .thenComparing(b -> b.get("Doctor_id")));
        return l;
    }

    private String rating(String doctorId) {
        Map<String, Double> r = ratings.get(doctorId);
        if (r == null || r.isEmpty()) return "0";
        double sum = 0;
        for (double v : r.values()) sum += v;
        return String.format(Locale.ROOT, "%.1f", sum / r.size());
    }

    private JSONObject doctorRow(Map<String, String> d) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : DOCTOR_KEYS) m.put(k, d.getOrDefault(k, ""));
        m.put("Profile_Image", img(d.get("Profile_Image")));
        m.put("rating", rating(d.get("Doctor_id")));
        m.put("count", String.valueOf(inPeriod(List.of(d.get("Doctor_id")), 0).size()));
        return new JSONObject(m);
    }

    private JSONArray doctorRows(Predicate<Map<String, String>> which) {
        JSONArray a = new JSONArray();
        for (Map<String, String> d : doctors.values()) if (which.test(d)) a.put(doctorRow(d));
        return a;
    }

    private JSONObject bookingRow(Map<String, String> b) {
        Map<String, String> m = new LinkedHashMap<>(b);
        Map<String, String> d = doctors.get(b.get("Doctor_id"));
        for (String k : new String[]{"Name", "specialization", "Clinic_Name", "Timings", "Degree"}) m.put(k, d.getOrDefault(k, ""));
        m.put("Clinic_Address", d.getOrDefault("Address", ""));
        m.put("Profile_Image", img(d.get("Profile_Image")));
        m.put("rating", rating(d.get("Doctor_id")));
        String addr = (b.get("address_1") + " " + b.get("address_2")).trim();
        m.put("Address", addr);
        m.put("Addresss", addr);
        return new JSONObject(m);
    }

    private JSONArray bookingRows(List<Map<String, String>> l) {
        JSONArray a = new JSONArray();
        for (Map<String, String> b : l) a.put(bookingRow(b));
        return a;
    }

    private JSONObject userDetails(Map<String, String> acc) {
        String type = acc.get("User_Type");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("User_Id", acc.get("User_Id"));
        m.put("Name", acc.getOrDefault("Name", ""));
        m.put("Email_id", acc.getOrDefault("Email_id", ""));
        m.put("Mobile", acc.get("Mobile"));
        m.put("Mobile_No", acc.get("Mobile"));
        m.put("User_Type", type);
        m.put("Profile_Image", img(acc.getOrDefault("Profile_Image", "user.png")));
        m.put("Doctor_id", "");
        m.put("hospital_id", "");
        m.put("Clinic_Name", "");
        m.put("Degree", acc.getOrDefault("Degree", ""));
        m.put("Experience", acc.getOrDefault("Experience", ""));
        if ("Doctor".equals(type) && doctors.containsKey(acc.get("Doctor_id"))) {
            Map<String, String> d = doctors.get(acc.get("Doctor_id"));
            for (String k : new String[]{"Doctor_id", "hospital_id", "Clinic_Name", "Degree", "Experience", "Name", "clinici_id", "specialization"})
                m.put(k, d.getOrDefault(k, ""));
            m.put("Profile_Image", img(d.get("Profile_Image")));
        } else if ("Hospital".equals(type) && hospitals.containsKey(acc.get("hospital_id"))) {
            Map<String, String> h = hospitals.get(acc.get("hospital_id"));
            m.put("Doctor_id", h.get("hospital_id"));
            m.put("hospital_id", h.get("hospital_id"));
            m.put("Clinic_Name", h.get("Name"));
            m.put("Profile_Image", img(acc.getOrDefault("Profile_Image", h.getOrDefault("Profile_Image", "hospital.png"))));
        }
        return new JSONObject(m);
    }

    private String login(Map<String, String> acc) {
        JSONObject login = obj("User_Id", acc.get("User_Id"), "Password", acc.getOrDefault("Pin", acc.get("Password")),
                "Mobile", acc.get("Mobile"), "User_Type", acc.get("User_Type"));
        return "success" + P + userDetails(acc) + P + login + P + acc.get("User_Type");
    }
}
