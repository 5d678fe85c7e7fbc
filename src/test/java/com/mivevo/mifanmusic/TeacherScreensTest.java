/*
 * Robolectric tests that drive the teacher screens (home, start class, profile and timetable)
 * against the shared test school server. Each test logs in through the real login screen, builds
 * the target screen with the intent that login produced, and then polls with TestServer.waitFor
 * while the main looper runs, until the asynchronous HTTP replies have reached the views. Checks
 * compare views, toasts, started intents and the server's request log with the server's own School
 * data, which is read under a lock on the server. setUp must run first, because it resets the seed
 * data, installs the client and clears the static login state, so each test starts logged out.
 */
package com.mivevo.mifanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.CourseInfoAdapter;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import schoolserver.School;

@RunWith(RobolectricTestRunner.class)
public class TeacherScreensTest {
    /**
     * T1 has today's courses including one-to-one course 1, T2 teaches the one-to-many course 2,
     * and T3 has no course today or now.
     */
    private static final String T1 = "13900000001", T2 = "13900000002", T3 = "13900000003";

    @Before
    public void setUp() throws Exception {
        // Reloading the seed data places course times anew around the current time, so "today" and
        // "now" hold for each test.
        TestServer.reset();
        TestServer.use();
        // Cleared after use(), which first lets an earlier test's calls finish, so request() only
        // sees requests made by this test.
        TestServer.server().requests.clear();
        // These are the logged-out values that logout restores, as the profile test asserts.
        Constants.LoginState = 0;
        Constants.LoginRole = -1;
        Constants.LoginedTeacher = null;
        // The field is static, so get and set take a null target; clearing it makes the home
        // screen fetch the logo again, which the home test expects in the request log.
        Field logo = TeacherHomeActivity.class.getDeclaredField("bitmapLogo");
        logo.setAccessible(true);
        logo.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- helpers ----

    private static Intent next(Activity from, String what) {
        // One-element array because the lambda needs an effectively final holder;
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept.
        final Intent[] next = new Intent[1];
        TestServer.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, what);
        return next[0];
    }

    /** Logs the teacher in on the login screen, as a user does; returns the intent that opens the home screen. */
    private static Intent login(String phone) {
        // The seed password for every teacher here; true clicks the teacher role image.
        Intent home = TestServer.logIn(phone, "123456", true);
        assertEquals(TeacherHomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    private static <T extends Activity> T open(Class<T> screen, String phone) {
        // The login intent is reused with only its target class swapped, so its extras reach the
        // chosen screen; setup() runs create, start and resume.
        return Robolectric.buildActivity(screen, login(phone).setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The server's courses of the teacher on a day, by id, in start order. */
    private static List<Long> serverCourses(String phone, LocalDate day) {
        List<Long> ids = new ArrayList<>();
        // The server thread changes its School while handling requests, so it is read under the
        // same lock.
        synchronized (TestServer.server()) {
            School school = TestServer.server().school();
            int teacher = school.teacherByLogin(phone).Id;
            for (School.Course c : school.Courses) {
                if (c.TeacherId == teacher && c.start.toLocalDate().equals(day)) {
                    ids.add(c.Id);
                }
            }
        }
        // Sorted by id so the result compares equal to listed(), which sorts the same way whatever
        // order the adapter uses.
        ids.sort(null);
        return ids;
    }

    private static List<Long> listed(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<Long> ids = new ArrayList<>();
        // A null adapter gives an empty list, so a screen with no courses compares equal to a
        // server day with none.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((CourseInfo) adapter.getItem(i)).getId());
        }
        ids.sort(null);
        return ids;
    }

    /** The first request the server logged that holds all these parts, or null. */
    private static String request(String... parts) {
        // The server thread appends to this list while the test reads it.
        synchronized (TestServer.server().requests) {
            next:
            for (String r : TestServer.server().requests) {
                for (String part : parts) {
                    if (!r.contains(part)) {
                        // A missing part skips to the next logged request; with no parts the first
                        // request matches, and with none matching the method returns null.
                        continue next;
                    }
                }
                return r;
            }
        }
        return null;
    }

    private static boolean requested(String... parts) {
        return request(parts) != null;
    }

    /** The day cells of the calendar showing this date (one per month page that holds it). */
    private static List<TextView> dayCells(View root, LocalDate date) {
        List<TextView> cells = new ArrayList<>();
        // The day is built from local midnight in the default zone, the same way the calendar
        // dates its cells, so equals() matches.
        CalendarDay day = CalendarDay.from(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        collect(root, day, cells);
        return cells;
    }

    private static void collect(View v, CalendarDay day, List<TextView> cells) {
        // Day cells are found by simple class name, and their date is read reflectively through
        // getDate.
        if (v.getClass().getSimpleName().equals("DayView")) {
            try {
                Method getDate = v.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (day.equals(getDate.invoke(v))) {
                    cells.add((TextView) v);
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test instead of silently leaving the cell out.
                throw new AssertionError(e);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), day, cells);
            }
        }
    }

    /** Whether the date's cell carries a span of that kind. */
    private static boolean marked(View root, LocalDate date, Class<?> span) {
        List<TextView> cells = dayCells(root, date);
        // A date without a cell fails with its date instead of reading as unmarked.
        assertFalse("no cell for " + date, cells.isEmpty());
        // Only the first cell is checked when the date appears on more than one month page.
        CharSequence label = cells.get(0).getText();
        // Plain, unspanned text counts as carrying no decoration.
        return label instanceof Spanned && ((Spanned) label).getSpans(0, label.length(), span).length > 0;
    }

    // ---- 1. home ----

    @Test
    public void homeGreetsTeacherShowsSchoolAndListsTodaysCourses() {
        TeacherHomeActivity home = open(TeacherHomeActivity.class, T1);
        ListView list = home.findViewById(R.id.list_view);
        ImageView logo = home.findViewById(R.id.imv_schoollogo);
        // The courses and the logo arrive through separate requests, so the wait covers both.
        TestServer.waitFor(() -> list.getAdapter() != null && logo.getDrawable() instanceof BitmapDrawable,
                "today's courses and the school logo");
        assertEquals("张明 您好", text(home, R.id.txt_teachername));
        assertEquals("晨星音乐学校", text(home, R.id.txt_schoolName));
        assertEquals(24, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertTrue(requested("/Files/school/logo1.png"));
        // LocalDate prints as yyyy-MM-dd, the form the screen is expected to send.
        assertTrue(requested("GET /api/Teacher/GetDateCourseList?", "date=" + LocalDate.now()));
        assertTrue(list.getAdapter() instanceof CourseInfoAdapter);
        assertEquals(serverCourses(T1, LocalDate.now()), listed(list));
        assertTrue(listed(list).contains(1L));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.txt_nodata).getVisibility());
        // Builds the row for course 1 straight from the adapter, at that course's position in the
        // sorted ids.
        View row = list.getAdapter().getView(listed(list).indexOf(1L), null, list);
        assertEquals("陈小雨", ((TextView) row.findViewById(R.id.txt_studentname)).getText().toString());
        assertEquals("张明", ((TextView) row.findViewById(R.id.txt_teachername)).getText().toString());
    }

    @Test
    public void homeWithoutCourseTodayShowsNoData() {
        TeacherHomeActivity home = open(TeacherHomeActivity.class, T3);
        // With no course the adapter is never set, which is checked next.
        TestServer.waitFor(() -> home.findViewById(R.id.txt_nodata).getVisibility() == View.VISIBLE, "the no-data text");
        assertNull(((ListView) home.findViewById(R.id.list_view)).getAdapter());
        assertEquals("王芳 您好", text(home, R.id.txt_teachername));
    }

    @Test
    public void homeWhenLoggedOutOpensLogin() {
        // Built without a login intent; setUp left LoginState at 0, so the screen sends the user
        // to login and finishes.
        TeacherHomeActivity home = Robolectric.buildActivity(TeacherHomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(requested("GetDateCourseList"));
    }

    // ---- 2. start class ----

    @Test
    public void startClassWithoutCourseNowSaysSoAndEnablesButton() {
        TeacherHomeActivity home = open(TeacherHomeActivity.class, T3);
        View start = home.findViewById(R.id.btn_startclass);
        start.performClick();
        // The button is disabled while the request runs and enabled again once the toast shows.
        assertFalse(start.isEnabled());
        TestServer.waitFor(() -> "当前无课时~~".equals(ShadowToast.getTextOfLatestToast()), "the no-course toast");
        assertTrue(start.isEnabled());
        assertTrue(requested("Teacher/GetCurrentCourseInfo"));
        // Without a current course the RTM id is never registered and no room opens.
        assertFalse(requested("Teacher/UpdateRtmId"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Clicks start class; returns the classroom intent and the RTM id the server has for the teacher's side. */
    private static Object[] startClass(String phone, long course) {
        TeacherHomeActivity home = open(TeacherHomeActivity.class, phone);
        home.findViewById(R.id.btn_startclass).performClick();
        // Waits until the classroom intent is started, after the RTM id and token requests.
        Intent room = next(home, "the classroom");
        assertTrue(requested("Teacher/UpdateRtmId") && requested("Teacher/GetRTMToken"));
        // Room and user ids are the course id; the whiteboard values are named after it, for
        // example course 1 gives "white-room-1".
        assertEquals(String.valueOf(course), room.getStringExtra("room_id"));
        assertEquals(String.valueOf(course), room.getStringExtra("user_id"));
        assertEquals("white-room-" + course, room.getStringExtra("whiteUuid"));
        assertEquals("white-token-" + course, room.getStringExtra("whiteRoomToken"));
        assertEquals(course, ((CourseInfo) room.getSerializableExtra("courseInfo")).getId());
        String rtmId;
        synchronized (TestServer.server()) {
            // The RTM id is read from the server's record for the course, under the key "1".
            rtmId = TestServer.server().school().course(course).RtmIds.get("1");
        }
        return new Object[]{room, rtmId};
    }

    @Test
    public void startClassOneToOneRegistersRtmIdLogsInAndOpensRoom() {
        Object[] started = startClass(T1, 1);
        assertEquals(TeacherOneForOneActivity.class.getName(), ((Intent) started[0]).getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The shared client is logged in under the id registered with the server: a peer message to it arrives.
        assertNotNull(started[1]);
        // A second client, "probe", logs in and sends an empty message to that id; onSuccess sets
        // "ok", onFailure stores the error text.
        RtmClient probe = RtmClient.createInstance(RuntimeEnvironment.getApplication(), "probe", null);
        final String[] sent = new String[1];
        probe.login("t", "probe", null);
        probe.sendMessageToPeer((String) started[1], probe.createMessage(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                sent[0] = "ok";
            }

            @Override
            public void onFailure(ErrorInfo e) {
                sent[0] = e.toString();
            }
        });
        // The callback comes asynchronously, so the wait polls until either branch has set it.
        TestServer.waitFor(() -> sent[0] != null, "the peer message");
        assertEquals("ok", sent[0]);
    }

    @Test
    public void startClassOneToManyOpensMultipleRoom() {
        // T2's course 2 is a one-to-many course, so the multi-student room opens instead.
        Object[] started = startClass(T2, 2);
        assertEquals(TeacherOneForMultipleActivity.class.getName(), ((Intent) started[0]).getComponent().getClassName());
        assertNotNull(started[1]);
    }

    @Test
    public void startClassWhenRtmLoginFailsWarnsAndStillOpensRoom() {
        // The shared client is already logged in (e.g. by another screen of this process): the login fails.
        AGApplication.the().getChatManager().getRtmClient().login("t", "someone", null);
        Object[] started = startClass(T1, 1);
        assertEquals(TeacherOneForOneActivity.class.getName(), ((Intent) started[0]).getComponent().getClassName());
        // The room opens even though the client's login failed; the only sign is this warning
        // toast.
        assertEquals("初始化消息通道失败，铃声功能会受影响", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startClassFailuresSaySoAndLeaveTheButtonUsable() {
        TeacherHomeActivity home = open(TeacherHomeActivity.class, T1);
        View start = home.findViewById(R.id.btn_startclass);
        // Each pair is an overridden reply (null for no network) and the toast it should cause:
        // network error, a reply that is not JSON, and ResultCode 1 with null data.
        String[][] refused = {{null, "网络链接出错！"}, {"<html>502 Bad Gateway</html>", "获取教室信息出错"},
                {"{\"ResultCode\":1,\"Message\":\"\",\"Data\":null}", "获取教室信息出错"}};
        for (String[] step : refused) {
            // Reset so a toast from the previous step cannot satisfy this step's wait.
            ShadowToast.reset();
            // answer() builds on the plain client, so each call replaces the previous override
            // instead of stacking on it.
            TestServer.answer("GetCurrentCourseInfo", step[0]);
            start.performClick();
            TestServer.waitFor(() -> step[1].equals(ShadowToast.getTextOfLatestToast()), step[1]);
            assertTrue(start.isEnabled());
            // The progress dialog must be closed again after each failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Without a token (no data, or no network) the room opens without the message channel.
        for (String token : new String[]{"{\"ResultCode\":1,\"Message\":\"\",\"Data\":null}", null}) {
            // Overriding the token replaces the course-info override, so the course info comes
            // from the server again and the room can open.
            TestServer.answer("GetRTMToken", token);
            start.performClick();
            assertEquals(TeacherOneForOneActivity.class.getName(), next(home, "the classroom").getComponent().getClassName());
            // Both a null-data reply and a network failure lead to the same warning as a failed
            // client login.
            assertEquals("初始化消息通道失败，铃声功能会受影响", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    // ---- 3. profile ----

    @Test
    public void profileShowsTeacherOpensEditorsAndLogsOut() {
        TeacherInfoActivity info = open(TeacherInfoActivity.class, T1);
        assertEquals(T1, text(info, R.id.txt_phonenumber));
        assertEquals("晨星音乐学校", text(info, R.id.txt_schoolname));
        assertEquals("老师", text(info, R.id.txt_role));
        assertEquals("张明", text(info, R.id.txt_realname));
        info.findViewById(R.id.txt_password).performClick();
        // Each clickable field opens its editor, and the intent is taken off the queue before the
        // next click.
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.txt_realname).performClick();
        assertEquals(UpdateRealNameActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        info.findViewById(R.id.btn_logout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Login state is still 1 while the confirmation dialog shows; only the positive button
        // logs out.
        assertEquals(1, Constants.LoginState);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, Constants.LoginState);
        assertEquals(-1, Constants.LoginRole);
        assertNull(Constants.LoginedTeacher);
        // Logout clears every stored preference in the "mifanmusic" file, not just the login
        // globals.
        assertTrue(info.getSharedPreferences("mifanmusic", Activity.MODE_PRIVATE).getAll().isEmpty());
        Intent login = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // back from the login screen cannot return to this profile or the home under it
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    // ---- 4. timetable ----

    @Test
    public void timetableMarksCourseDaysListsTodayPicksADayAndChangesMonth() {
        TeacherTimeTableActivity table = open(TeacherTimeTableActivity.class, T1);
        MaterialCalendarView calendar = table.findViewById(R.id.calendar);
        ListView list = table.findViewById(R.id.list_view);
        LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1), last = today.withDayOfMonth(today.lengthOfMonth());
        // The list fills from the day request, which is separate from the month count request.
        TestServer.waitFor(() -> list.getAdapter() != null, "today's courses");
        assertEquals(serverCourses(T1, today), listed(list));
        assertTrue(requested("GET /api/Teacher/GetDateCourseList?", "date=" + today));

        // The month's counts are asked for the whole month and each day with a course gets a dot, no other day.
        TestServer.waitFor(() -> marked(calendar, today, DotSpan.class), "today's course day marked");
        // The "&" after the date anchors startDate so it is followed by the next parameter,
        // endDate.
        String month = request("GET /api/Teacher/GetMonthCourseListCount?", "startDate=" + first + "&");
        assertNotNull(month);
        // Takes everything after "endDate=" (8 characters), which counts on endDate being the last
        // parameter.
        String endDate = month.substring(month.indexOf("endDate=") + 8);
        // The end date may go past the month's last day but must not stop before it.
        assertFalse("end date " + endDate + " leaves out the month's last day", LocalDate.parse(endDate).isBefore(last));
        LocalDate other = null;
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            boolean courses = !serverCourses(T1, d).isEmpty();
            assertEquals("dot on " + d, courses, marked(calendar, d, DotSpan.class));
            // Keeps the last course day of the month other than today, to click later.
            if (courses && !d.equals(today)) {
                other = d;
            }
            boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
            // Weekend days carry a colour span and only today carries a style span, so both are
            // checked for each day.
            assertEquals("weekend colour on " + d, weekend, marked(calendar, d, ForegroundColorSpan.class));
            assertEquals("today's style on " + d, d.equals(today), marked(calendar, d, StyleSpan.class));
        }

        // Picking another course day lists that day's courses.
        assertNotNull(other);
        // Clicking the first cell of the date picks it, the same as tapping it.
        dayCells(calendar, other).get(0).performClick();
        // Copied to a final local so the lambda can use it.
        final LocalDate picked = other;
        TestServer.waitFor(() -> listed(list).equals(serverCourses(T1, picked)), "the picked day's courses");
        assertTrue(requested("GET /api/Teacher/GetDateCourseList?", "date=" + picked));

        // The next month: its counts are asked for and its course day (course 7) is marked.
        LocalDate nextFirst = first.plusMonths(1);
        LocalDate course7;
        synchronized (TestServer.server()) {
            course7 = TestServer.server().school().course(7).start.toLocalDate();
        }
        // Counts are fetched per month, so course 7's day has no dot until its month is shown.
        assertFalse(marked(calendar, course7, DotSpan.class));
        calendar.goToNext();
        TestServer.waitFor(() -> marked(calendar, course7, DotSpan.class), "next month's course day marked");
        // The next month is asked for from its first day to the first day of the month after, for
        // example March 1 to April 1.
        assertTrue(requested("GET /api/Teacher/GetMonthCourseListCount?", "startDate=" + nextFirst + "&endDate=" + nextFirst.plusMonths(1)));
        // The day after course 7 has no dot.
        assertFalse(marked(calendar, course7.plusDays(1), DotSpan.class));
    }
}
