// Stand-in for the school's HTTP server: a small working replacement (JDK HttpServer + Gson) with seed data.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the school's HTTP server (JDK HttpServer + Gson), answering on 127.0.0.1 every endpoint
 * that the app calls, with the envelope {"ResultCode","Message","Data"}. Paths match case-insensitively,
 * with or without a leading "api/", whatever the host. The data is in memory ({@link School}), fresh from
 * seed.json at each start or {@link #reset()}. A login opens a session, kept in the cookie StudentSession
 * or TeacherSession; endpoints under Student/ (and UpdateStudentInfo) know the user by the first,
 * those under Teacher/ by the second.
 */
public class SchoolServer {
    private static final String STUDENT = "StudentSession";
    private static final String TEACHER = "TeacherSession";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, Integer> sessions = new HashMap<>();
    private School school;
    /** Every request received, as "METHOD /path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private SchoolServer(int port) throws IOException {
        school = School.load(LocalDateTime.now());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port). */
    public static SchoolServer start(int port) {
        try {
            SchoolServer server = new SchoolServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Reloads the seed (course times placed anew), forgets sessions, uploads, reports and requests. */
    public synchronized void reset() {
        school = School.load(LocalDateTime.now());
        sessions.clear();
        requests.clear();
    }

    /** The data, for tests to read (lock on this server while reading it). */
    public synchronized School school() {
        return school;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "").toLowerCase();
            if (path.startsWith("api/")) {
                path = path.substring(4);
            }
            Map<String, String> p = new HashMap<>();
            List<Object[]> uploads = new ArrayList<>();
            parseForm(query, p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, p, uploads);
            }
            if (path.equals("teacher/getclassscorepicture")) {
                path = "files/" + p.get("filename");
            }
            if (path.startsWith("files/")) {
                byte[] file;
                synchronized (this) {
                    file = school.files.get(path.toLowerCase());
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String mime = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, mime == null ? "application/octet-stream" : mime, file);
                }
                return;
            }
            Map<String, Object> reply;
            synchronized (this) {
                reply = answer(path, p, uploads, ex);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The reply to an endpoint, or null when there is no such endpoint. */
    private Map<String, Object> answer(String path, Map<String, String> p, List<Object[]> uploads, HttpExchange ex) {
        LocalDateTime now = LocalDateTime.now();
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
        School.Student me = path.startsWith("teacher/") ? null : school.student(user(ex, STUDENT));
        School.Teacher teacher = path.startsWith("teacher/") ? school.teacher(user(ex, TEACHER)) : null;
        switch (path) {
            case "student/studentlogin": {
                School.Student s = school.studentByLogin(p.get("loginname"));
                if (s == null || !School.samePassword(s.Password, p.get("password"))) {
                    return result(1, "用户名或密码错误", null);
                }
                openSession(ex, STUDENT, s.Id);
                return ok(school.studentHome(s, now, base));
            }
            case "teacher/teacherlogin": {
                School.Teacher t = school.teacherByLogin(p.get("login_name"));
                if (t == null || !School.samePassword(t.Password, p.get("password"))) {
                    return result(1, "用户名或密码错误", null);
                }
                openSession(ex, TEACHER, t.Id);
                return ok(school.teacherInfo(t));
            }
            case "student/getstudentroomkey": {
                School.Student s = school.studentByLogin(p.get("login_name"));
                if (s == null || !School.samePassword(s.Password, p.get("password"))) {
                    return result(1, "用户名或密码错误", null);
                }
                School.Course c = school.currentOrNext(s, now);
                return c == null ? result(1, "没有课程", null) : ok(c.WhiteRoomToken);
            }
            case "student/gethomepagedata":
                return me == null ? notLoggedIn() : ok(school.homePageData(me, now));
            case "student/getstudenthomepage":
                return me == null ? notLoggedIn() : ok(school.studentHome(me, now, base));
            case "student/getstudentcurrentcourseinfo": {
                School.Student s = p.containsKey("studentId") ? school.student(toInt(p.get("studentId"))) : me;
                if (s == null) {
                    return result(1, "没有该学生", null);
                }
                School.Course c = school.currentOrNext(s, now);
                return ok(c == null ? School.noCourse() : school.courseInfo(c, s));
            }
            case "student/getstudentclassstartroomnumber": {
                School.Course c = school.course(toLong(p.get("courseProgressId")));
                if (c == null || School.seat(c, toInt(p.get("studentId"))) == null) {
                    return result(1, "没有该课程", 0);
                }
                return School.mayEnter(c, now) ? ok((int) c.Id) : result(2, "未到上课时间", 0);
            }
            case "student/updateschoolstudentinfo":
            case "teacher/updateschoolteacherinfo": {
                boolean isTeacher = path.startsWith("teacher/");
                if (isTeacher ? teacher == null : me == null) {
                    return notLoggedIn();
                }
                String key = p.get("Key");
                String value = p.get("Value");
                if (value == null || value.isEmpty()) {
                    return result(1, "内容不能为空", null);
                }
                if ("password".equals(key)) {
                    if (!School.samePassword(isTeacher ? teacher.Password : me.Password, p.get("OldValue"))) {
                        return result(1, "旧密码错误", null);
                    }
                    if (isTeacher) {
                        teacher.Password = value.toLowerCase();
                    } else {
                        me.Password = value.toLowerCase();
                    }
                } else if (!isTeacher && "studentName".equals(key)) {
                    me.Real_Name = value;
                } else if (isTeacher && "teacherName".equals(key)) {
                    teacher.Real_Name = value;
                } else {
                    return result(1, "不能修改 " + key, null);
                }
                return result(0, "更新成功", null);
            }
            case "updatestudentinfo": {
                if (me == null || me.Id != toInt(p.get("Id"))) {
                    return notLoggedIn();
                }
                if (p.get("Login_Name") != null) {
                    me.Login_Name = p.get("Login_Name");
                }
                if (p.get("Nick_Name") != null) {
                    me.Nick_Name = p.get("Nick_Name");
                }
                if (p.get("Phone_Number") != null) {
                    me.Phone_Number = p.get("Phone_Number");
                }
                if (p.get("Real_Name") != null) {
                    me.Real_Name = p.get("Real_Name");
                }
                return ok(school.userInfo(me, base));
            }
            case "student/uploadheadimage": {
                if (me == null) {
                    return notLoggedIn();
                }
                if (uploads.isEmpty()) {
                    return result(1, "没有文件", null);
                }
                me.Head_Image = "/Files/" + school.addFile((String) uploads.get(0)[1], (byte[]) uploads.get(0)[2]);
                return ok(base + me.Head_Image);
            }
            case "student/uploadscorefile":
            case "teacher/uploadscorefile":
            case "teacher/uploadfile": {
                if (uploads.isEmpty()) {
                    return result(1, "没有文件", null);
                }
                StringBuilder names = new StringBuilder();
                for (Object[] u : uploads) {
                    String name = school.addFile((String) u[1], (byte[]) u[2]);
                    names.append(names.length() > 0 ? "|" : "")
                            .append(path.startsWith("teacher/") ? name : base + "/Files/" + name);
                }
                return ok(names.toString());
            }
            case "teacher/uploadscorestring": {
                School.Course c = school.course(toLong(p.get("courseId")));
                if (c == null) {
                    return noSuchCourse();
                }
                c.UploadString = p.get("uploadScoreStr") == null ? "" : p.get("uploadScoreStr");
                c.ScoreIndex = toInt(p.get("scoreIndex"));
                return ok(null);
            }
            case "teacher/getclassscorestring": {
                School.Course c = school.course(toLong(p.get("courseId")));
                if (c == null) {
                    return noSuchCourse();
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ScoreIndex", c.ScoreIndex);
                m.put("UploadString", c.UploadString);
                return ok(m);
            }
            case "teacher/getclasstoken":
                if (isEmpty(p.get("uid")) || isEmpty(p.get("channelName"))) {
                    return result(1, "缺少 uid 或 channelName", null);
                }
                return ok("rtc-" + md5("rtc:" + p.get("channelName") + ":" + p.get("uid")));
            case "teacher/getrtmtoken":
                if (isEmpty(p.get("uid"))) {
                    return result(1, "缺少 uid", null);
                }
                return ok("rtm-" + md5("rtm:" + p.get("uid")));
            case "teacher/updatertmid":
            case "teacher/getrtmid": {
                School.Course c = school.course(toLong(p.get("roomId")));
                String side = p.get("typeId");
                if (c == null) {
                    return noSuchCourse();
                }
                if (!"0".equals(side) && !"1".equals(side)) {
                    return result(1, "typeId 应为 0 或 1", null);
                }
                if (path.equals("teacher/getrtmid")) {
                    String id = c.RtmIds.get(side);
                    return id == null ? result(1, "对方尚未登记", null) : ok(id);
                }
                if (isEmpty(p.get("rtmId"))) {
                    return result(1, "缺少 rtmId", null);
                }
                c.RtmIds.put(side, p.get("rtmId"));
                return ok(null);
            }
            case "student/updatemulticlassstudentrtminfo":
            case "student/getstudentmultipleclassinfo": {
                if (me == null) {
                    return notLoggedIn();
                }
                boolean update = path.startsWith("student/update");
                School.Course c = school.course(toLong(p.get(update ? "courseId" : "courseProgressId")));
                School.Seat seat = c == null ? null : School.seat(c, me.Id);
                if (seat == null) {
                    return noSuchCourse();
                }
                if (!update) {
                    return ok(school.seatInfo(seat));
                }
                if (isEmpty(p.get("rtmStudentId"))) {
                    return result(1, "缺少 rtmStudentId", null);
                }
                seat.RtmId = p.get("rtmStudentId");
                return ok(null);
            }
            case "teacher/getmultipleclassstudentinfolist": {
                School.Course c = school.course(toLong(p.get("courseId")));
                if (c == null) {
                    return noSuchCourse();
                }
                List<Object> list = new ArrayList<>();
                for (School.Seat seat : c.Seats) {
                    list.add(school.seatInfo(seat));
                }
                return ok(list);
            }
            case "teacher/getclassroomstatus": {
                School.Course c = school.course(toLong(p.get("roomId")));
                return c == null ? result(1, "没有该课程", -1) : ok(now.isBefore(c.end) ? 1 : 0);
            }
            case "student/updatestudententerintime":
            case "student/updatestudentinclasstime":
            case "student/updatestudentleavetime":
            case "teacher/updateteacherenterintime":
            case "teacher/updateteacherinclasstime":
            case "teacher/updateteacherleavetime": {
                School.Course c = school.course(toLong(p.get("courseProgressId")));
                if (c == null) {
                    return noSuchCourse();
                }
                School.Report r = new School.Report();
                r.CourseId = c.Id;
                r.Role = path.startsWith("teacher/") ? "teacher" : "student";
                r.UserId = teacher != null ? teacher.Id : me != null ? me.Id : 0;
                r.Kind = path.endsWith("enterintime") ? "enter" : path.endsWith("inclasstime") ? "inclass" : "leave";
                r.Time = now;
                school.reports.add(r);
                return ok(null);
            }
            case "teacher/getcurrentcourseinfo": {
                if (teacher == null) {
                    return notLoggedIn();
                }
                School.Course c = school.currentOf(teacher, now);
                return ok(c == null ? School.noCourse() : school.courseInfo(c, null));
            }
            case "teacher/getdatecourselist": {
                if (teacher == null) {
                    return notLoggedIn();
                }
                LocalDate day = toDate(p.get("date"));
                return day == null ? result(1, "日期格式应为 yyyy-MM-dd", null) : ok(school.dateCourses(teacher, day));
            }
            case "teacher/getmonthcourselistcount": {
                if (teacher == null) {
                    return notLoggedIn();
                }
                LocalDate first = toDate(p.get("startDate"));
                LocalDate last = toDate(p.get("endDate"));
                if (first == null || last == null || last.isAfter(first.plusDays(400))) {
                    return result(1, "日期格式应为 yyyy-MM-dd", null);
                }
                return ok(school.monthCounts(teacher, first, last));
            }
            default:
                return null;
        }
    }

    // ---- sessions ----

    private int user(HttpExchange ex, String cookie) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(cookie) && sessions.containsKey(cookie + "=" + kv[1])) {
                        return sessions.get(cookie + "=" + kv[1]);
                    }
                }
            }
        }
        return -1;
    }

    private void openSession(HttpExchange ex, String cookie, int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(cookie + "=" + token, userId);
        ex.getResponseHeaders().add("Set-Cookie", cookie + "=" + token + "; Path=/");
    }

    // ---- replies ----

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ResultCode", code);
        m.put("Message", message);
        m.put("Data", data);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return result(0, "成功", data);
    }

    private static Map<String, Object> notLoggedIn() {
        return result(1, "请先登录", null);
    }

    private static Map<String, Object> noSuchCourse() {
        return result(1, "没有该课程", null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- parsing ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds name=value pairs (URL-encoded, '&'-separated) that are not there yet. */
    private static void parseForm(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            p.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Splits a multipart body: fields into p, files into uploads as {name, filename, bytes}. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, List<Object[]> uploads) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    uploads.add(new Object[]{name, filename, content});
                } else if (name != null) {
                    p.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static LocalDate toDate(String s) {
        try {
            return LocalDate.parse(s.trim().substring(0, 10), School.DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
