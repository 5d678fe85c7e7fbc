/*
 * Robolectric tests drive the app's cover, home, login, profile, classroom and placeholder screens
 * against TestServer and then read the server's school data back. Before each test, setUp resets
 * TestServer, clears the static login state in Constants and clears the home screen's cached logo,
 * because these statics would otherwise carry over from one test to the next. Helpers log in
 * through the real login screen and poll with TestServer.waitFor until asynchronous replies
 * arrive. They also act as the teacher by posting forms straight to the server and sending peer
 * messages from a second messaging client. The classroom tests depend on a fixed order: student
 * login, messaging login, teacher joins, permissions granted, then the room opens.
 */
package com.mivevo.mifanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.donkingliang.imageselector.utils.ImageSelector;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.view.BeforeDateCheckActivity;
import com.mivevo.mifanmusic.view.ClassRoomWithWhiteActivity;
import com.mivevo.mifanmusic.view.CommentsListActivity;
import com.mivevo.mifanmusic.view.FavorsListActivity;
import com.mivevo.mifanmusic.view.HomepageActivity;
import com.mivevo.mifanmusic.view.MifanAgoraHomeActivity;
import com.mivevo.mifanmusic.view.MifanCoverActivity;
import com.mivevo.mifanmusic.view.MifanLoginActivity;
import com.mivevo.mifanmusic.view.agora.AgoraClassRoomActivity;
import com.mivevo.mifanmusic.view.whiteboard.PaletteView;
import com.mivevo.mifanmusic.view.whiteboard.WhiteboardScrollView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import schoolserver.School;

/** The other version's screens (view/): cover, home, login, profile, classrooms and the empty screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {
    /**
     * The Robolectric application. Its shadow supplies the started-activity queue and permission
     * grants, and its shared preferences are where the login screen's saved account is read and
     * written.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The school logo that the home screen downloaded and keeps in a static field; clear empties it. */
    private static Object downloadedLogo(boolean clear) {
        // Reads the private static bitmapLogo of MifanAgoraHomeActivity through reflection,
        // passing null as the instance because the field is static. With clear set, it first
        // writes null, so a later non-null value can only come from a new download. A missing or
        // inaccessible field becomes an IllegalStateException, so the test fails instead of
        // silently skipping the logo check.
        try {
            Field f = MifanAgoraHomeActivity.class.getDeclaredField("bitmapLogo");
            f.setAccessible(true);
            if (clear) {
                f.set(null, null);
            }
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is reset and put to use before any screen is built, so the first request of a
        // test already reaches a fresh server.
        TestServer.reset();
        TestServer.use();
        // These Constants fields are static and outlive each test's activities. Clearing them
        // makes LoginState 0 and a null Rtmuid mean "not logged in" again, which the later waits
        // on Rtmuid rely on.
        Constants.LoginState = 0;
        Constants.USER = null;
        Constants.UserHomePageInfo = null;
        Constants.Rtmuid = null;
        downloadedLogo(true);
    }

    /**
     * Polls until the application shadow reports a started activity and returns its intent. The
     * one-element array is needed because the lambda cannot assign a local variable. Each call
     * takes one intent off the shadow's queue, so two calls in a row wait for two different
     * screens.
     */
    private Intent nextStarted() {
        final Intent[] next = new Intent[1];
        TestServer.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, "a screen to open");
        return next[0];
    }

    /** Logs in through the login screen with the saved account; returns the closed login screen. */
    private MifanLoginActivity login(String account, String password) {
        // commit writes synchronously, so the account and password are already stored when the
        // login screen is built on the next line and fills in its fields.
        app.getSharedPreferences("mifan", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("pwd", password).commit();
        MifanLoginActivity login = Robolectric.buildActivity(MifanLoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // The wait ends on either outcome: the screen finishing on success, or any toast on
        // failure. A toast left over from an earlier step would therefore end the wait at once,
        // which is why the first test resets ShadowToast between two logins.
        TestServer.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null, "the login reply");
        return login;
    }

    private static boolean dialogShown() {
        // Only the most recent dialog is checked, and it counts only while it is still showing. A
        // dialog that was opened and then dismissed, such as a progress dialog after a failed
        // request, reads as not shown.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void coverOpensHomeAfterItsWait() {
        // setup runs create, start and resume. The cover then starts the home screen on its own
        // after its wait, and nextStarted polls for that.
        Robolectric.buildActivity(MifanCoverActivity.class).setup();
        assertEquals(MifanAgoraHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginRefusesWrongPasswordThenSavesUserAndLogsMessagingIn() {
        // The current OkHttp client is kept before TestServer.answer alters the StudentLogin
        // reply, and it is reinstalled with initClient afterwards so the following logins reach
        // the normal server.
        OkHttpClient before = OkHttpUtils.getOkHttpClient();
        TestServer.answer("StudentLogin", null);
        MifanLoginActivity failed = login("13800000001", "123456");
        assertEquals("网络链接出错！", ShadowToast.getTextOfLatestToast());
        // After the failed request, no dialog may still be showing and the login screen must stay
        // open.
        assertTrue(!dialogShown() && !failed.isFinishing());
        OkHttpUtils.initClient(before);
        // Without this reset, the stale network-error toast would end the next login's wait
        // immediately.
        ShadowToast.reset();

        // The wrong password leaves both fields as typed and LoginState at 0. Correcting only the
        // password and clicking again must then finish the screen.
        MifanLoginActivity login = login("13800000001", "wrong");
        assertEquals("13800000001", text(login, R.id.edt_account));
        assertEquals("wrong", text(login, R.id.edt_password));
        assertEquals("用户登陆失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Constants.LoginState);
        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(login::isFinishing, "the login");
        assertEquals(1, Constants.LoginState);
        assertEquals("陈小雨", Constants.USER.getReal_Name());
        assertEquals("晨星音乐学校", Constants.UserHomePageInfo.getSchoolName());
        assertEquals("13800000001", app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("Login_Name", null));
        // only the account is kept for the next login, not the password
        assertEquals("13800000001", app.getSharedPreferences("mifan", Context.MODE_PRIVATE).getString("account", null));
        assertEquals(null, app.getSharedPreferences("mifan", Context.MODE_PRIVATE).getString("pwd", null));
        // the app's messaging client is logged in under Constants.Rtmuid: a peer message reaches it
        Listener student = new Listener();
        AGApplication.the().getChatManager().registerListener(student);
        // A second messaging client logs in as teacher-1 so that it can send a peer message to the
        // student's id.
        teacherRtm = RtmClient.createInstance(app, "id", teacherHears);
        teacherRtm.login("token", "teacher-1", null);
        // The message is resent on every poll once Rtmuid is set, because the student's messaging
        // login may finish after Rtmuid is assigned. The wait ends only when the app's chat
        // manager delivers the exact text to the registered listener.
        TestServer.waitFor(() -> {
            if (Constants.Rtmuid != null) {
                teacherSays("hello|student");
            }
            return "hello|student".equals(student.last);
        }, "a message to reach the student");
    }

    @Test
    public void homeOpensLoginThenShowsStudentAndOpensRunningClass() {
        ActivityController<MifanAgoraHomeActivity> c = Robolectric.buildActivity(MifanAgoraHomeActivity.class).setup();
        MifanAgoraHomeActivity home = c.get();
        // Before any login, the course button opens the login screen instead of a class.
        home.findViewById(R.id.btn_login_course).performClick();
        assertEquals(MifanLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        login("13800000001", "123456");
        TestServer.waitFor(() -> Constants.Rtmuid != null, "the messaging login");
        // Pausing and resuming the home screen makes it show the logged-in student. The values
        // checked next come from the server's data: 20 lessons in total, 3 studied and 17 left.
        c.pause().resume();
        ImageView logo = home.findViewById(R.id.imageViewLogo);
        assertEquals("晨星音乐学校", text(home, R.id.txt_schoolname));
        assertEquals("陈小雨", text(home, R.id.txt_login_name));
        assertEquals("3次", text(home, R.id.txtStudiedCourses));
        assertEquals("总课时:20次", text(home, R.id.txtClassInAll));
        assertEquals("17次", text(home, R.id.txtLeftCourses));
        School.Course course = TestServer.server().school().course(1);
        // The expected text is built from the course start held by the server, in the same
        // "yyyy-MM-dd  HH:mm" pattern with two spaces. For example, a start at 9:05 on 6 May 2024
        // gives "  下次上课时间\r\n2024-05-06  09:05".
        String when = "  下次上课时间\r\n" + course.start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm"));
        TestServer.waitFor(() -> text(home, R.id.txtNextClassTime).equals(when), "the next class time");
        // The logo counts as shown only when the ImageView's rounded drawable wraps the very
        // bitmap object stored in the static field. An equal copy would not pass this identity
        // check.
        TestServer.waitFor(() -> downloadedLogo(false) != null
                && ((RoundedBitmapDrawable) logo.getDrawable()).getBitmap() == downloadedLogo(false), "the school logo");

        // a failed start check, an empty reply and one that is no JSON leave the button usable
        OkHttpClient before = OkHttpUtils.getOkHttpClient();
        TestServer.answer("GetStudentClassStartRoomNumber", null);
        home.findViewById(R.id.btn_login_course).performClick();
        TestServer.waitFor(() -> "网络链接出错！".equals(ShadowToast.getTextOfLatestToast()), "the network error");
        assertTrue(!dialogShown());
        // Each pass reinstalls the normal client before altering the current-course reply: first
        // an empty body, then a body that is not JSON. settle lets the request finish without
        // waiting on any particular result. The button must still open the room afterwards.
        for (String reply : new String[]{"", "no json"}) {
            OkHttpUtils.initClient(before);
            TestServer.answer("student/GetStudentCurrentCourseInfo", reply);
            home.findViewById(R.id.btn_login_course).performClick();
            TestServer.settle();
        }
        OkHttpUtils.initClient(before);
        home.findViewById(R.id.btn_login_course).performClick();
        // The room intent must carry room and user ids, the whiteboard room id and token, and a
        // serialized CourseInfo whose id is 1, all taken from the server's course.
        Intent room = nextStarted();
        assertEquals(ClassRoomWithWhiteActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("room_id"));
        assertEquals("1001", room.getStringExtra("user_id"));
        assertEquals("white-room-1", room.getStringExtra("whiteUuid"));
        assertEquals("white-token-1", room.getStringExtra("whiteRoomToken"));
        assertEquals(1, ((CourseInfo) room.getSerializableExtra("courseInfo")).getId());
        // The student's messaging id set at login must be the one the server recorded for course 1
        // under key "0".
        assertEquals(Constants.Rtmuid, course.RtmIds.get("0"));
    }

    @Test
    public void homeToastsWhenClassIsNotYetOpenOrThereIsNone() {
        // Account 13800000005 gets the toast for a class that has not started yet, and 13800000004
        // gets the toast for having no class at all.
        login("13800000005", "123456");
        MifanAgoraHomeActivity home = Robolectric.buildActivity(MifanAgoraHomeActivity.class).setup().get();
        home.findViewById(R.id.btn_login_course).performClick();
        TestServer.waitFor(() -> "未到上课时间".equals(ShadowToast.getTextOfLatestToast()), "the not-yet toast");

        // use is called again before the second login, as setUp does before the first.
        TestServer.use();
        login("13800000004", "123456");
        home = Robolectric.buildActivity(MifanAgoraHomeActivity.class).setup().get();
        home.findViewById(R.id.btn_login_course).performClick();
        TestServer.waitFor(() -> "当前无课时~~".equals(ShadowToast.getTextOfLatestToast()), "the no-class toast");
        // Showing the no-class toast must not start any screen. Clicking again must show the same
        // toast again, so the button does not stay disabled after this answer.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ShadowToast.reset();
        home.findViewById(R.id.btn_login_course).performClick();
        TestServer.waitFor(() -> "当前无课时~~".equals(ShadowToast.getTextOfLatestToast()), "the no-class toast again");
    }

    @Test
    public void profileShowsUserRefusesEmptyFieldAndSavesUpdate() {
        login("13800000001", "123456");
        HomepageActivity page = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        assertEquals("13800000001", text(page, R.id.homepage_et_login_name));
        assertEquals("陈小雨", text(page, R.id.homepage_et_real_name));
        assertEquals("13800000001", text(page, R.id.homepage_et_phone_number));
        assertEquals("小雨", text(page, R.id.homepage_et_nick_name));

        EditText nick = page.findViewById(R.id.homepage_et_nick_name);
        // A field of only spaces counts as empty, so the update is refused locally with the
        // empty-field toast before any request is sent.
        nick.setText("  ");
        page.findViewById(R.id.homepage_btn_update).performClick();
        assertEquals("不可留空！", ShadowToast.getTextOfLatestToast());

        nick.setText("雨儿");
        ((EditText) page.findViewById(R.id.homepage_et_login_name)).setText("xiaoyu");
        ((EditText) page.findViewById(R.id.homepage_et_phone_number)).setText("13811112222");
        // The update request first fails with the client swapped out. Dialog and screen state must
        // be back to normal before the same click is retried on the restored client.
        OkHttpClient before = OkHttpUtils.getOkHttpClient();
        TestServer.answer("UpdateStudentInfo", null);
        page.findViewById(R.id.homepage_btn_update).performClick();
        TestServer.waitFor(() -> "网络链接出错！".equals(ShadowToast.getTextOfLatestToast()), "the network error");
        assertTrue(!dialogShown() && !page.isFinishing());
        OkHttpUtils.initClient(before);
        page.findViewById(R.id.homepage_btn_update).performClick();
        // A successful update finishes the profile screen. The new names and phone number then
        // appear in Constants.USER, in the user_info preferences and in the server's student 1001.
        TestServer.waitFor(page::isFinishing, "the update reply");
        assertEquals("更新成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("雨儿", Constants.USER.getNick_Name());
        assertEquals("13811112222", Constants.USER.getPhone_Number());
        assertEquals("xiaoyu", Constants.USER.getLogin_Name());
        assertEquals("xiaoyu", TestServer.server().school().student(1001).Login_Name);
        assertEquals("雨儿", app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("Nick_Name", null));
        assertEquals("雨儿", TestServer.server().school().student(1001).Nick_Name);
    }

    @Test
    public void emptyScreensOpen() {
        // BeforeDateCheckActivity, CommentsListActivity and FavorsListActivity only need to open
        // without finishing themselves.
        assertTrue(!Robolectric.buildActivity(BeforeDateCheckActivity.class).setup().get().isFinishing());
        assertTrue(!Robolectric.buildActivity(CommentsListActivity.class).setup().get().isFinishing());
        assertTrue(!Robolectric.buildActivity(FavorsListActivity.class).setup().get().isFinishing());
    }

    // ---- classrooms ----

    private final Listener teacherHears = new Listener();
    /**
     * Set by the first login test or by teacherJoinsCourse1, and used by teacherSays. It has to be
     * logged in before any message is sent.
     */
    private RtmClient teacherRtm;
    /**
     * Holds the uid that the teacher's call engine reports as having gone offline. A one-element
     * array lets the anonymous event handler write to it.
     */
    private final int[] teacherSawLeave = {0};

    /** Teacher T1 registers a messaging id for course 1, logs it in and joins the call with video. */
    private void teacherJoinsCourse1() throws Exception {
        // Registers teacher-1 as the messaging id for course 1 through the teacher API with typeId
        // 1. The reply must contain ResultCode 0, otherwise the student's messages would have no
        // teacher to reach.
        assertTrue(post("Teacher/UpdateRtmId", "typeId", "1", "roomId", "1", "rtmId", "teacher-1").contains("\"ResultCode\":0"));
        teacherRtm = RtmClient.createInstance(app, "id", teacherHears);
        teacherRtm.login("token", "teacher-1", null);
        RtcEngine call = RtcEngine.create(app, "id", new IRtcEngineEventHandler() {
            @Override
            public void onUserOffline(int uid, int reason) {
                teacherSawLeave[0] = uid;
            }
        });
        call.enableVideo();
        // The teacher joins call channel "1" as uid 501. The classroom tests find 501 as the tag
        // of the remote video view.
        call.joinChannel("token", "1", null, 501);
    }

    /** Posts a form straight to the server (what a teacher's app would do). */
    private static String post(String path, String... form) throws Exception {
        // The arguments are read as name and value pairs. For example, ("a","1","b","2") posts
        // a=1&b=2. An odd count fails with ArrayIndexOutOfBoundsException when the last name has
        // no value.
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder().url("http://manage.example/Api/" + path).post(body.build()).build();
        // It uses whichever OkHttp client is installed at the moment, so it reaches TestServer as
        // the app's own requests do. try-with-resources closes the response after the body is
        // read.
        try (Response r = OkHttpUtils.getOkHttpClient().newCall(request).execute()) {
            return r.body().string();
        }
    }

    private void teacherSays(String... texts) {
        for (String text : texts) {
            RtmMessage m = teacherRtm.createMessage();
            m.setText(text);
            // Each text is sent as a separate peer message to the student's current Rtmuid, so
            // Rtmuid must already be set. The null passed as the third argument requests no result
            // callback.
            teacherRtm.sendMessageToPeer(Constants.Rtmuid, m, null);
        }
    }

    /** Student A logs in, the teacher is there, and the permissions are granted. */
    private void studentAndTeacherReady() throws Exception {
        login("13800000001", "123456");
        // The teacher joins only after the student's messaging id exists, and the three
        // permissions are granted before any classroom asks for them.
        TestServer.waitFor(() -> Constants.Rtmuid != null, "the messaging login");
        teacherJoinsCourse1();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The whiteboard classroom, opened from the home screen's button. */
    private ActivityController<ClassRoomWithWhiteActivity> whiteboardClass() throws Exception {
        studentAndTeacherReady();
        MifanAgoraHomeActivity home = Robolectric.buildActivity(MifanAgoraHomeActivity.class).setup().get();
        home.findViewById(R.id.btn_login_course).performClick();
        // The intent that the home button started is used to build the classroom, so it holds the
        // same extras a real tap would give.
        return Robolectric.buildActivity(ClassRoomWithWhiteActivity.class, nextStarted()).setup();
    }

    private static long reports(String kind) {
        // Reads the server's report list while holding the server object's monitor. It counts
        // reports for course 1, user 1001 and the given kind.
        synchronized (TestServer.server()) {
            return TestServer.server().school().reports.stream()
                    .filter(r -> r.CourseId == 1 && r.UserId == 1001 && r.Kind.equals(kind)).count();
        }
    }

    private static File picture(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The PNG is a black w×h image written into the cache directory. The upload tests use
        // 40×200.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Taps the upload tool and answers the picker with two pictures. */
    private void uploadTwoPictures(Activity room) throws Exception {
        room.findViewById(R.id.white_upload).performClick();
        // The upload tool is expected to start an image picker for a result. receiveResult hands
        // two picture paths back under ImageSelector.SELECT_RESULT as if they had been chosen.
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                ImageSelector.SELECT_RESULT, new ArrayList<>(Arrays.asList(
                        picture("a.png", 40, 200).getPath(), picture("b.png", 40, 200).getPath()))));
    }

    private static void waitForPage(Activity a, String page) {
        // The page label has the form "current/total", for example "2/2" after the second of two
        // pictures.
        TestServer.waitFor(() -> text(a, R.id.txt_page_index).equals(page), "page " + page);
    }

    /** A finger tap, which a disabled view does not take. */
    private static void tap(View v) {
        // Down and up are sent at (1,1) with the same timestamp. Idling the main looper afterwards
        // runs whatever the click posted, so the colour can be checked straight away.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page whose strokes the palette shows. */
    private static int shownPage(PaletteView palette) {
        return TestServer.field(palette, "mPage");
    }

    /**
     * Searches the whole window for views whose content description matches. found.get(0) throws
     * IndexOutOfBoundsException when no view has that description.
     */
    private static View described(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void whiteboardClassCallClockReportsControlsAndLeave() throws Exception {
        ActivityController<ClassRoomWithWhiteActivity> c = whiteboardClass();
        ClassRoomWithWhiteActivity room = c.get();
        FrameLayout remote = room.findViewById(R.id.remote_video_view_container);
        FrameLayout local = room.findViewById(R.id.local_video_view_container);
        // The teacher's video view is tagged with the teacher's call uid, 501.
        TestServer.waitFor(() -> remote.getChildCount() == 1, "the teacher's video");
        assertEquals(501, remote.getChildAt(0).getTag());
        TestServer.waitFor(() -> reports("inclass") > 0, "the in-class report");
        // An in-class report is waited for, and exactly one enter report must exist for this
        // student and course.
        assertEquals(1, reports("enter"));
        // the clock counts from the course's start (the minute may have turned since the screen opened)
        long minutes = Duration.between(TestServer.server().school().course(1).start, LocalDateTime.now()).toMinutes();
        // The minutes field must read either the elapsed minutes or one less, each padded to two
        // digits, followed by any two-digit seconds. For example, 75 minutes after the start the
        // pattern accepts "74:" or "75:" plus two digits.
        String clock = String.format("张明老师 课程已进行: (%02d|%02d):\\d\\d", minutes - 1, minutes);
        TestServer.waitFor(() -> text(room, R.id.txt_classTime).matches(clock), "the class clock");
        // a class time in the 12 o'clock hour is noon
        assertEquals(3_600_000L, ClassRoomWithWhiteActivity.fromDateStringToLong("2024-05-06 12:30:00")
                - ClassRoomWithWhiteActivity.fromDateStringToLong("2024-05-06 11:30:00"));

        room.findViewById(R.id.btn_setting).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.layout_settingPanel).getVisibility());
        View teacherView = remote.getChildAt(0);
        // Mirroring replaces the remote view with a new view that carries the same uid tag 501.
        room.findViewById(R.id.swb_mirrow).performClick();
        assertNotSame(teacherView, remote.getChildAt(0));
        assertEquals(501, remote.getChildAt(0).getTag());
        room.findViewById(R.id.swb_myView).performClick();
        assertEquals(View.INVISIBLE, local.getVisibility());
        // Stopping the camera shows the local container again after the previous switch hid it.
        room.findViewById(R.id.imv_stop_camera).performClick();
        assertEquals(View.VISIBLE, local.getVisibility());
        room.findViewById(R.id.swb_switchView).performClick();
        // After the view switch, the local preview takes the full display width.
        assertEquals(room.getResources().getDisplayMetrics().widthPixels, local.getLayoutParams().width);
        room.findViewById(R.id.swb_orientation).performClick();
        room.findViewById(R.id.imv_turn_camera).performClick();
        // The mic control is found by its content description. Clicking it marks it selected.
        View mic = described(room, "麦克风");
        mic.performClick();
        assertTrue(mic.isSelected());
        room.findViewById(R.id.tool_box_controller).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.tool_box_layout).getVisibility());
        // The video-off control, found by its description, hides the local preview's child view,
        // not the container.
        described(room, "关闭视频").performClick();
        assertEquals(View.GONE, local.getChildAt(0).getVisibility());

        room.findViewById(R.id.buttonExit).performClick();
        assertTrue(room.isFinishing());
        // After Exit finishes the screen, the lifecycle is carried through destroy. Only then must
        // a leave report and the teacher's offline event for uid 1001 arrive.
        c.pause().stop().destroy();
        TestServer.waitFor(() -> reports("leave") > 0 && teacherSawLeave[0] == 1001, "the leave");
    }

    @Test
    public void whiteboardClassWithoutCallTokenBoardOrPermissions() throws Exception {
        studentAndTeacherReady();
        Robolectric.buildActivity(MifanAgoraHomeActivity.class).setup().get().findViewById(R.id.btn_login_course).performClick();
        Intent intent = nextStarted();
        Intent noBoard = new Intent(intent);
        // The copy without whiteUuid opens the room with no whiteboard room, and the unaltered
        // intent is kept for the permission case below.
        noBoard.removeExtra("whiteUuid");
        // no call token: the class's time reports are not taken for one; no board room: the page arrows do nothing
        TestServer.answer("GetClassToken", null);
        ActivityController<ClassRoomWithWhiteActivity> c = Robolectric.buildActivity(ClassRoomWithWhiteActivity.class, noBoard).setup();
        TestServer.waitFor(() -> reports("inclass") > 0, "the in-class report");
        // After the in-class report, settle lets the failed token request finish. The engine's
        // channel field is then still null, so no call was joined.
        TestServer.settle();
        Object call = TestServer.field(TestServer.field(c.get(), "mRtcEngine"), "channel");
        assertEquals(null, call);
        // With no board room, the whiteboard switch and both page arrows must run without
        // throwing.
        c.get().findViewById(R.id.swb_whiteBoard).performClick();
        c.get().findViewById(R.id.arrow_right).performClick();
        c.get().findViewById(R.id.arrow_left).performClick();
        c.pause().stop().destroy();

        // permissions refused: the screen closes without a call engine
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ClassRoomWithWhiteActivity> d = Robolectric.buildActivity(ClassRoomWithWhiteActivity.class, intent).setup();
        // Robolectric records the permission request. Its request code and permission list are
        // passed back with every entry denied, and the screen must then finish.
        ShadowActivity.PermissionsRequest asked = shadowOf(d.get()).getLastRequestedPermission();
        int no = PackageManager.PERMISSION_DENIED;
        d.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{no, no, no});
        assertTrue(d.get().isFinishing());
        d.pause().stop().destroy();
    }

    @Test
    public void whiteboardClassUploadsTurnsPagesDrawsAndFollowsTeacher() throws Exception {
        ActivityController<ClassRoomWithWhiteActivity> c = whiteboardClass();
        ClassRoomWithWhiteActivity room = c.get();
        room.findViewById(R.id.swb_whiteBoard).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.scrollview).getVisibility());
        uploadTwoPictures(room);
        // The two uploaded pictures give two pages. The arrows move between "1/2" and "2/2".
        waitForPage(room, "1/2");
        room.findViewById(R.id.arrow_right).performClick();
        waitForPage(room, "2/2");
        room.findViewById(R.id.arrow_left).performClick();
        waitForPage(room, "1/2");
        TextView pen = room.findViewById(R.id.pen);
        TextView rub = room.findViewById(R.id.white_rub);
        int red = room.getResources().getColor(R.color.red);
        // Selecting the pen turns it red, and selecting the eraser moves the red to the eraser.
        pen.performClick();
        assertEquals(red, pen.getCurrentTextColor());
        rub.performClick();
        assertEquals(red, rub.getCurrentTextColor());
        assertTrue(pen.getCurrentTextColor() != red);
        // Touch taps go through dispatch, not performClick. Two taps leave the pen not red, and
        // only the third turns it red again.
        tap(pen);
        tap(pen);
        assertTrue(pen.getCurrentTextColor() != red);
        tap(pen);
        assertEquals(red, pen.getCurrentTextColor());

        // Takes the first stored file whose key ends in ".jpeg" and removes the "files/" prefix.
        // The teacher's upload message refers to the file by that bare name.
        String name = TestServer.server().school().files.keySet().stream()
                .filter(k -> k.endsWith(".jpeg")).findFirst().get().substring("files/".length());
        PaletteView palette = room.findViewById(R.id.palette);
        ViewGroup layers = (ViewGroup) palette.getParent();
        // The palette has to sit above the remote video in the same parent, that is, later in
        // drawing order, so strokes show over the video.
        assertTrue(layers.indexOfChild(palette) > layers.indexOfChild(room.findViewById(R.id.remote_video_view_container)));
        int[] strokes = {0};
        palette.setCallback(() -> strokes[0]++);
        List<ShadowMediaPlayer> bells = new ArrayList<>();
        // Every media player created from here on gets a 1000 ms duration with no preparation
        // delay, and the create listener collects each player's shadow. That lets the warning bell
        // be seen as exactly one started player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bells.add(shadow));
        teacherSays("uploadMultiPic|" + name + ",0", "XY|0,10,10,0", "XY|0,40,60,2", "XY|0,80,90,1", "warning|warning");
        // Sending one picture at index 0 resets the page label to "1/1". The XY messages must
        // produce at least two stroke callbacks, and the warning message one bell.
        TestServer.waitFor(() -> text(room, R.id.txt_page_index).equals("1/1") && strokes[0] >= 2 && bells.size() == 1,
                "the teacher's picture, stroke and bell");
        // The teacher's picture is also saved under the shared storage directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), name).isFile());
        assertEquals(ShadowMediaPlayer.State.STARTED, bells.get(0).getState());
        // Index 1 adds a second page and shows it, and the palette's page becomes 1. toPageIndex
        // then moves both the label and the palette's page.
        teacherSays("uploadMultiPic|" + name + ",1");
        waitForPage(room, "2/2");
        assertEquals(1, shownPage(palette));
        teacherSays("toPageIndex|0");
        waitForPage(room, "1/2");
        teacherSays("toPageIndex|1");
        waitForPage(room, "2/2");
        assertEquals(1, shownPage(palette));
        c.pause().stop().destroy();
    }

    @Test
    public void agoraClassUploadsPagesDrawsScrollsAndReloadsScore() throws Exception {
        studentAndTeacherReady();
        // This room is opened directly with only room and user ids. It has no whiteboard extras,
        // unlike the one opened from the home screen.
        Intent intent = new Intent(app, AgoraClassRoomActivity.class).putExtra("room_id", "1").putExtra("user_id", "1001");
        ActivityController<AgoraClassRoomActivity> c = Robolectric.buildActivity(AgoraClassRoomActivity.class, intent).setup();
        AgoraClassRoomActivity room = c.get();
        FrameLayout remote = room.findViewById(R.id.remote_video_view_container);
        TestServer.waitFor(() -> remote.getChildCount() == 1, "the teacher's video");
        room.findViewById(R.id.swb_whiteBoard).performClick();
        uploadTwoPictures(room);
        // Holds the screen's list of page pictures. The wait below polls its entries until both
        // pages are loaded.
        List<?> pictures = TestServer.field(room, "_scorePicArray");
        // Both uploads must be announced to the teacher as uploadMultiPic messages, and the
        // server's UploadString must end up with two entries separated by "|".
        TestServer.waitFor(() -> teacherHears.all.stream().filter(t -> t.startsWith("uploadMultiPic|")).count() == 2
                && text(room, R.id.txt_page_index).equals("2/2") && pictures.get(0) != null && pictures.get(1) != null,
                "the uploaded pages to reach the teacher and load");
        TestServer.waitFor(() -> TestServer.server().school().course(1).UploadString.split("\\|").length == 2, "the score");
        // Turning back with the arrow updates the label at once and sends toPageIndex|0 to the
        // teacher.
        room.findViewById(R.id.arrow_left).performClick();
        assertEquals("1/2", text(room, R.id.txt_page_index));
        TestServer.waitFor(() -> "toPageIndex|0".equals(teacherHears.last), "the page turn to reach the teacher");

        View pen = room.findViewById(R.id.pen);
        pen.performClick();
        assertTrue(pen.isSelected());
        PaletteView palette = room.findViewById(R.id.palette);
        int[] strokes = {0};
        palette.setCallback(() -> strokes[0]++);
        long t = SystemClock.uptimeMillis();
        // One down, move and up sequence, at coordinates (5,5), (30,30) and (60,60), must give
        // exactly one stroke callback. The eraser then adds a second callback and sends "clear" to
        // the teacher.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_UP, 60}}) {
            palette.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        }
        assertEquals(1, strokes[0]);
        room.findViewById(R.id.white_rub).performClick();
        assertEquals(2, strokes[0]);
        TestServer.waitFor(() -> "clear".equals(teacherHears.last), "the clear to reach the teacher");

        WhiteboardScrollView scroll = room.findViewById(R.id.scrollview);
        View root = room.getWindow().getDecorView();
        // The window is measured and laid out at 320×480 so the scroll view has a size and
        // scrollTo can actually move it.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 480);
        scroll.scrollTo(0, 160);
        TestServer.waitFor(() -> teacherHears.last.startsWith("offSet|"), "the scroll to reach the teacher");
        // The scroll is sent as scrollY divided by the display width. For example, 160 pixels on a
        // 320-pixel-wide display gives 0.5.
        assertEquals(160f / room.getResources().getDisplayMetrics().widthPixels,
                Float.parseFloat(teacherHears.last.substring(7)), 0.001f);
        teacherSays("offSet|0.1", "toPageIndex|1");
        // The reverse direction applies to the teacher's offset: 0.1 times the width, truncated to
        // int. On a 320-pixel-wide display that is a scrollY of 32.
        int y = (int) (0.1f * room.getResources().getDisplayMetrics().widthPixels);
        TestServer.waitFor(() -> scroll.getScrollY() == y && text(room, R.id.txt_page_index).equals("2/2"),
                "the teacher's scroll and page");
        assertEquals(1, shownPage(palette));
        // Resending the part of UploadString before its first comma with index 2 adds a third page
        // and shows it.
        teacherSays("uploadMultiPic|" + TestServer.server().school().course(1).UploadString.split(",")[0] + ",2");
        waitForPage(room, "3/3");
        assertEquals(2, shownPage(palette));
        c.pause().stop().destroy();

        // with the first page saved as the current one, a new screen loads both pictures and shows that page
        post("Teacher/UploadScoreString", "uploadScoreStr", TestServer.server().school().course(1).UploadString,
                "scoreIndex", "0", "courseId", "1");
        ActivityController<AgoraClassRoomActivity> c2 = Robolectric.buildActivity(AgoraClassRoomActivity.class, intent).setup();
        waitForPage(c2.get(), "1/2");
        c2.pause().stop().destroy();
    }

    /** Remembers the messages received. */
    static class Listener implements RtmClientListener {
        /**
         * last and all are written from the messaging client's callback and read by the tests'
         * polling lambdas. all keeps every text in the order received.
         */
        String last;
        final List<String> all = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(int state, int reason) {
        }

        @Override
        public void onMessageReceived(RtmMessage message, String peerId) {
            last = message.getText();
            all.add(last);
        }

        @Override
        public void onTokenExpired() {
        }
    }
}
