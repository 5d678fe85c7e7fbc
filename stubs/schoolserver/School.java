// Stand-in for the school's HTTP server: a small working replacement (JDK HttpServer + Gson) with seed data.
package schoolserver;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the school's HTTP server: the data it holds in memory, loaded from seed.json
 * (course times are placed relative to the moment of loading, see {@link #place}), and what the
 * endpoints compute from it. Field names are the seed's JSON keys.
 */
public class School {
    public static class SchoolInfo {
        public int Id;
        public String Name;
        public String Logo;
    }

    public static class Student {
        public int Id;
        public String Login_Name;
        public String Phone_Number;
        public String Real_Name;
        public String Nick_Name;
        /** Lower-case hex MD5 of the password. */
        public String Password;
        /** Path of the head image on this server, e.g. /Files/head/a.png. */
        public String Head_Image;
        public int SchoolId;
        /** Classes bought. */
        public int ClassCount;
    }

    public static class Teacher {
        public int Id;
        public String Login_Name;
        public String Phone_Number;
        public String Real_Name;
        public String Password;
        public int SchoolId;
    }

    /** A student's place in a course, with the student's own whiteboard (one-to-many) and RTM id. */
    public static class Seat {
        public int StudentId;
        public String WhiteUuid;
        public String WhiteToken;
        public String RtmId;
    }

    public static class Course {
        public long Id;
        public int TeacherId;
        /** 0 one-to-one, 1 one-to-many. */
        public int CourseType;
        public String WhiteRoomUuId;
        public String WhiteRoomToken;
        /** Where the course lies in time; see {@link School#place}. */
        public String When;
        public int Minutes;
        public List<Seat> Seats = new ArrayList<>();
        /** RTM ids registered for the room by side: "0" student, "1" teacher. */
        public Map<String, String> RtmIds = new HashMap<>();
        public String UploadString = "";
        public int ScoreIndex;
        public transient LocalDateTime start;
        public transient LocalDateTime end;
    }

    /** An enter, in-class or leave time report. */
    public static class Report {
        public long CourseId;
        public String Role;
        public int UserId;
        public String Kind;
        public LocalDateTime Time;
    }

    public List<SchoolInfo> Schools = new ArrayList<>();
    public List<Student> Students = new ArrayList<>();
    public List<Teacher> Teachers = new ArrayList<>();
    public List<Course> Courses = new ArrayList<>();
    /** Seed files under schoolserver/files/, served at /Files/<name>. */
    public List<String> Files = new ArrayList<>();

    public final transient List<Report> reports = new ArrayList<>();
    /** Served files by lower-case path ("files/..."). */
    public final transient Map<String, byte[]> files = new HashMap<>();

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Reads seed.json and the seed files, and places the courses relative to now. */
    static School load(LocalDateTime now) {
        try (InputStream in = School.class.getResourceAsStream("seed.json")) {
            School school = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), School.class);
            for (String name : school.Files) {
                try (InputStream f = School.class.getResourceAsStream("files/" + name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = f.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    school.files.put(("files/" + name).toLowerCase(), out.toByteArray());
                }
            }
            for (Student s : school.Students) {
                if (s.Phone_Number == null) {
                    s.Phone_Number = s.Login_Name;
                }
            }
            for (Teacher t : school.Teachers) {
                if (t.Phone_Number == null) {
                    t.Phone_Number = t.Login_Name;
                }
            }
            for (Course c : school.Courses) {
                place(c, now);
            }
            return school;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets a course's start and end from its "When" (times cut to the minute; length "Minutes", 45 when absent):
     * "now" starts 5 minutes ago, but not before today 00:00;
     * "past k/n" is the k-th of n slots between the month's start and today 00:00 (the "now" start on the 1st),
     * so it has ended and lies in this month;
     * "later k/n HH:mm" is on the day k/(n+1) of the way from tomorrow to the month's end (the next month's 1st
     * when today is the last day);
     * "day +N HH:mm" is N days from today; "month +M D HH:mm" is day D of the M-th month from now.
     */
    static void place(Course c, LocalDateTime now) {
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        LocalDateTime monthStart = today.withDayOfMonth(1);
        LocalDateTime monthEnd = monthStart.plusMonths(1);
        LocalDateTime running = now.truncatedTo(ChronoUnit.MINUTES).minusMinutes(5);
        if (running.isBefore(today)) {
            running = today;
        }
        Duration length = Duration.ofMinutes(c.Minutes > 0 ? c.Minutes : 45);
        String[] w = c.When.trim().split("\\s+");
        LocalDateTime start;
        switch (w[0]) {
            case "now":
                start = running;
                break;
            case "past": {
                String[] kn = w[1].split("/");
                LocalDateTime until = today.isAfter(monthStart) ? today : running;
                long slot = Duration.between(monthStart, until).getSeconds() / (Integer.parseInt(kn[1]) + 1);
                start = monthStart.plusSeconds(slot * Integer.parseInt(kn[0])).truncatedTo(ChronoUnit.MINUTES);
                if (length.getSeconds() > slot) {
                    length = Duration.ofSeconds(slot);
                }
                break;
            }
            case "later": {
                String[] kn = w[1].split("/");
                LocalDateTime tomorrow = today.plusDays(1);
                long slot = Duration.between(tomorrow, monthEnd).getSeconds() / (Integer.parseInt(kn[1]) + 1);
                start = tomorrow.plusSeconds(slot * Integer.parseInt(kn[0])).toLocalDate().atTime(LocalTime.parse(w[2]));
                break;
            }
            case "day":
                start = today.plusDays(Integer.parseInt(w[1])).toLocalDate().atTime(LocalTime.parse(w[2]));
                break;
            case "month": {
                YearMonth ym = YearMonth.from(now).plusMonths(Integer.parseInt(w[1]));
                int day = Math.min(Integer.parseInt(w[2]), ym.lengthOfMonth());
                start = ym.atDay(day).atTime(LocalTime.parse(w[3]));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown When: " + c.When);
        }
        c.start = start;
        c.end = start.plus(length);
    }

    // ---- look-ups ----

    public Student student(int id) {
        for (Student s : Students) {
            if (s.Id == id) {
                return s;
            }
        }
        return null;
    }

    public Teacher teacher(int id) {
        for (Teacher t : Teachers) {
            if (t.Id == id) {
                return t;
            }
        }
        return null;
    }

    public Student studentByLogin(String login) {
        for (Student s : Students) {
            if (s.Login_Name.equals(login)) {
                return s;
            }
        }
        return null;
    }

    public Teacher teacherByLogin(String login) {
        for (Teacher t : Teachers) {
            if (t.Login_Name.equals(login)) {
                return t;
            }
        }
        return null;
    }

    public SchoolInfo school(int id) {
        for (SchoolInfo s : Schools) {
            if (s.Id == id) {
                return s;
            }
        }
        return new SchoolInfo();
    }

    public Course course(long id) {
        for (Course c : Courses) {
            if (c.Id == id) {
                return c;
            }
        }
        return null;
    }

    static boolean samePassword(String stored, String given) {
        return stored != null && given != null && stored.equalsIgnoreCase(given);
    }

    static Seat seat(Course c, int studentId) {
        for (Seat s : c.Seats) {
            if (s.StudentId == studentId) {
                return s;
            }
        }
        return null;
    }

    /** The student's courses, by start time. */
    List<Course> coursesOf(Student s) {
        List<Course> list = new ArrayList<>();
        for (Course c : Courses) {
            if (seat(c, s.Id) != null) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing(c -> c.start));
        return list;
    }

    /** The teacher's courses, by start time. */
    List<Course> coursesOf(Teacher t) {
        List<Course> list = new ArrayList<>();
        for (Course c : Courses) {
            if (c.TeacherId == t.Id) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing(c -> c.start));
        return list;
    }

    /** The course may be entered from 10 minutes before its start until its end. */
    static boolean mayEnter(Course c, LocalDateTime now) {
        return !now.isBefore(c.start.minusMinutes(10)) && now.isBefore(c.end);
    }

    /** The student's course that has not ended yet and starts first (the one running now, else the next). */
    Course currentOrNext(Student s, LocalDateTime now) {
        for (Course c : coursesOf(s)) {
            if (now.isBefore(c.end)) {
                return c;
            }
        }
        return null;
    }

    /** The teacher's course that may be entered now. */
    Course currentOf(Teacher t, LocalDateTime now) {
        for (Course c : coursesOf(t)) {
            if (mayEnter(c, now)) {
                return c;
            }
        }
        return null;
    }

    /** The student's courses that have ended and started at or after from. */
    int usedCount(Student s, LocalDateTime from, LocalDateTime now) {
        int n = 0;
        for (Course c : coursesOf(s)) {
            if (!c.end.isAfter(now) && !c.start.isBefore(from)) {
                n++;
            }
        }
        return n;
    }

    // ---- replies (their keys are the app's entity fields) ----

    /** entity.CourseInfo; studentName null joins the names of all the course's students. */
    Map<String, Object> courseInfo(Course c, Student forStudent) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", c.Id);
        m.put("CourseType", c.CourseType);
        m.put("WhiteRoomUuId", c.WhiteRoomUuId);
        m.put("WhiteRoomToken", c.WhiteRoomToken);
        m.put("StartHour", c.start.getHour());
        m.put("StartMinute", c.start.getMinute());
        m.put("ClassDate", c.start.toLocalDate().atStartOfDay().format(DATE_TIME));
        m.put("ClassTime", c.start.format(DATE_TIME));
        m.put("ClassEndTime", c.end.format(DATE_TIME));
        Teacher t = teacher(c.TeacherId);
        m.put("TeacherName", t == null ? null : t.Real_Name);
        StringBuilder names = new StringBuilder();
        for (Seat seat : c.Seats) {
            Student s = student(seat.StudentId);
            if (s != null && (forStudent == null || s == forStudent)) {
                names.append(names.length() > 0 ? "、" : "").append(s.Real_Name);
            }
        }
        m.put("StudentName", names.toString());
        return m;
    }

    /** A CourseInfo with Id 0: no course. */
    static Map<String, Object> noCourse() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", 0);
        return m;
    }

    /** entity.User; the head image as an absolute URL on this server. */
    Map<String, Object> userInfo(Student s, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", s.Id);
        m.put("Login_Name", s.Login_Name);
        m.put("Nick_Name", s.Nick_Name);
        m.put("Phone_Number", s.Phone_Number);
        m.put("Head_Image_Url", s.Head_Image == null ? null : base + s.Head_Image);
        m.put("Real_Name", s.Real_Name);
        m.put("ShopId", s.SchoolId);
        return m;
    }

    /** entity.UserHomePageInfo: the student, the school (logo as a path) and the class counts. */
    Map<String, Object> studentHome(Student s, LocalDateTime now, String base) {
        SchoolInfo school = school(s.SchoolId);
        int used = usedCount(s, LocalDateTime.MIN, now);
        Course next = currentOrNext(s, now);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ImageUrl", school.Logo);
        m.put("AllClassCount", s.ClassCount);
        m.put("UsedClassCount", used);
        m.put("LeftClassCount", Math.max(0, s.ClassCount - used));
        m.put("SchoolName", school.Name);
        m.put("StudentInfo", userInfo(s, base));
        m.put("HistoryCourseTimes", used);
        m.put("NextCourseTime", next == null ? null : next.start.format(DATE_TIME));
        m.put("ExcerseTime", 0);
        m.put("CourseMinuteDistance", next == null || !next.start.isAfter(now) ? 0 : Duration.between(now, next.start).toMinutes());
        return m;
    }

    /** entity.StudentHomePageInfo. */
    Map<String, Object> homePageData(Student s, LocalDateTime now) {
        int used = usedCount(s, LocalDateTime.MIN, now);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ThisMonthUsedCount", usedCount(s, now.toLocalDate().withDayOfMonth(1).atStartOfDay(), now));
        m.put("AllUsedCount", used);
        m.put("LeftClassCount", Math.max(0, s.ClassCount - used));
        return m;
    }

    /** entity.MifanTeacher (plus Id and Login_Name). */
    Map<String, Object> teacherInfo(Teacher t) {
        SchoolInfo school = school(t.SchoolId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", t.Id);
        m.put("Login_Name", t.Login_Name);
        m.put("Real_Name", t.Real_Name);
        m.put("Phone_Number", t.Phone_Number);
        m.put("School_Name", school.Name);
        m.put("ImageUrl", school.Logo);
        return m;
    }

    /** entity.StudentCourseInfo: a student's seat in a one-to-many course. */
    Map<String, Object> seatInfo(Seat seat) {
        Student s = student(seat.StudentId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("WhiteToken", seat.WhiteToken);
        m.put("WhiteUuid", seat.WhiteUuid);
        m.put("StudentId", seat.StudentId);
        m.put("StudentName", s == null ? null : s.Real_Name);
        m.put("RtmStudentId", seat.RtmId);
        return m;
    }

    /** The teacher's courses on a day. */
    List<Map<String, Object>> dateCourses(Teacher t, LocalDate day) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Course c : coursesOf(t)) {
            if (c.start.toLocalDate().equals(day)) {
                list.add(courseInfo(c, null));
            }
        }
        return list;
    }

    /** One Date/Count entry per day from first to last (both included). */
    List<Map<String, Object>> monthCounts(Teacher t, LocalDate first, LocalDate last) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Date", d.atStartOfDay().format(DATE_TIME));
            m.put("Count", dateCourses(t, d).size());
            list.add(m);
        }
        return list;
    }

    /** Stores an uploaded file under a safe, unused name and returns the name (served at /Files/<name>). */
    String addFile(String filename, byte[] data) {
        String name = filename == null ? "" : filename.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "upload" + name;
        }
        String base = name;
        for (int i = 1; files.containsKey(("files/" + name).toLowerCase()); i++) {
            name = i + "_" + base;
        }
        files.put(("files/" + name).toLowerCase(), data);
        return name;
    }
}
