/*
 * Drives the one-to-many classroom of course 2 under Robolectric against the in-process test
 * server, entering each screen the way a user would. Each test logs a teacher or student in,
 * builds the home screen from the login result, presses start class, and builds the classroom
 * activity from the intent that screen starts. From there it clicks views and reads the screens'
 * private fields, and the state their call engine records, through TestServer.field. Server, call
 * and messaging work completes asynchronously, so most checks poll with waitFor instead of
 * asserting at once. The logged-in user sits in static Constants fields shared by every open
 * screen, so the order in which screens enter can decide what a later screen reads.
 */
package com.mivevo.mifanmusic;

import static com.mivevo.mifanmusic.TestServer.waitFor;
import static com.mivevo.mifanmusic.TestServer.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.herewhite.sdk.Room;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.entity.CourseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import schoolserver.School;

/** Issue 7: the one-to-many classroom (course 2: teacher T2, students B 1002 and C 1003). */
@RunWith(RobolectricTestRunner.class)
public class OneForMultipleClassTest {
    /**
     * Login phone numbers of the two students and the teacher of course 2; enter logs each in with
     * the same test password.
     */
    private static final String B = "13800000002";
    private static final String C = "13800000003";
    private static final String T2 = "13900000002";

    @Before
    public void setUp() {
        // Tests move course times and collect enter and leave reports on the one shared server, so
        // it is reset before every test.
        TestServer.use();
        TestServer.reset();
        // The logged-in student and teacher are static and outlive a test in the same process;
        // clearing them keeps one test's user out of the next test's screens.
        Constants.LoginedStudent = null;
        Constants.LoginedTeacher = null;
        // With all three permissions granted, a classroom starts its call as soon as it is set up;
        // single tests deny one afterwards to drive the permission prompt path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- entering as the home screens do ----

    private static Intent next(Activity from, String what) {
        // A one-element array lets the polling lambda store the intent. getNextStartedActivity
        // removes the intent it returns, so it has to be kept the moment it appears.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, what);
        return next[0];
    }

    /** Logs in on the login screen, presses "start class" on the home screen and opens the classroom it starts. */
    private static <A extends Activity> ActivityController<A> enter(String phone, boolean teacher, Class<A> room) {
        // Passes a hook that does nothing, for tests that enter with the classroom intent
        // unchanged.
        return enter(phone, teacher, room, i -> { });
    }

    /**
     * The hook receives the intent after the home screen built it and before the classroom exists,
     * so a test can rewrite extras such as the course info or change server data first.
     */
    private static <A extends Activity> ActivityController<A> enter(String phone, boolean teacher, Class<A> room,
                                                                    Consumer<Intent> beforeRoom) {
        Intent home = TestServer.logIn(phone, "123456", teacher);
        Class<? extends Activity> k = teacher ? TeacherHomeActivity.class : StudentHomeActivity.class;
        // The login result must route to the home screen of the requested role; a mismatch fails
        // here, before any classroom work starts.
        assertEquals(k.getName(), home.getComponent().getClassName());
        Activity h = Robolectric.buildActivity(k, home).setup().get();
        // The home screen fetches the current course and starts the classroom asynchronously, so
        // next waits for the started intent instead of reading it at once.
        h.findViewById(R.id.btn_startclass).performClick();
        Intent intent = next(h, "the classroom of " + phone);
        // Checks that the home screen chose the one-to-many room the caller expects, not some
        // other classroom.
        assertEquals(room.getName(), intent.getComponent().getClassName());
        beforeRoom.accept(intent);
        // setup drives the activity through create, start, resume and visible, so by the time it
        // returns the screen has checked permissions and begun joining the call.
        ActivityController<A> c = Robolectric.buildActivity(room, intent).setup();
        // The engine field is set before the join completes. The channel read runs only once the
        // engine is non-null, because && stops at the first false condition, and a screen counts
        // as entered only when its channel is set.
        waitFor(() -> field(c.get(), "mRtcEngine") != null && field(field(c.get(), "mRtcEngine"), "channel") != null,
                phone + " to join the call");
        return c;
    }

    /**
     * The screen's call engine; tests read what it recorded, such as channel, uid, muted remote
     * users and playing effects.
     */
    private static Object engine(Activity a) {
        return field(a, "mRtcEngine");
    }

    /**
     * Effects playing on the screen's engine, keyed by effect id with the sound file path as
     * value; the bell shows up as id 20 and metronome beats as ids 1 to 6.
     */
    private static Map<Integer, String> effects(Activity a) {
        return field(field(engine(a), "effects"), "playing");
    }

    /**
     * Generic, so each caller gets the view type it assigns to without writing a cast.
     */
    private static <V extends View> V view(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The class clock shows these minutes (or one less, when a minute began after the screen started). */
    private static boolean counts(Activity a, long minutes, String format) {
        String shown = text(a, R.id.txt_showtime);
        // With minutes 7 and format "%02d:" both "07:" and "06:" pass. The smaller value covers a
        // minute boundary falling between the screen starting its clock and the test reading the
        // course start.
        return shown.startsWith(String.format(format, minutes)) || shown.startsWith(String.format(format, minutes - 1));
    }

    /**
     * Presses the positive button of the newest material dialog, then idles the main looper so the
     * click's posted work runs before the caller checks its effect.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True if the server stored a report for course 2 with this role, user id and kind ("enter" or
     * "leave"); the list is scanned under the server's monitor, as every read of school data here
     * is.
     */
    private static boolean reported(String role, int user, String kind) {
        School school = TestServer.server().school();
        synchronized (TestServer.server()) {
            for (School.Report r : school.reports) {
                if (r.CourseId == 2 && r.Role.equals(role) && r.UserId == user && r.Kind.equals(kind)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits for the screen's whiteboard room and returns the board behind it. Tests compare boards
     * by identity to tell which whiteboard a screen is on.
     */
    private static Object board(Activity a) {
        waitFor(() -> field(a, "whiteRoom") != null, "a whiteboard room");
        return field(field(a, "whiteRoom"), "board");
    }

    // ---- jobs ----

    @Test
    public void enterFillsRosterGridTeacherVideoAndClocks() {
        // B enters before the teacher and C after, so the teacher screen must pick up one student
        // already present and one who arrives later.
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class).get();
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        StudentOneForMultipleActivity c = enter(C, false, StudentOneForMultipleActivity.class).get();

        // The teacher joins call channel "2", the course id, under uid 2, while each student joins
        // under their own id.
        assertEquals("2", field(engine(t), "channel"));
        assertEquals(2, (int) field(engine(t), "uid"));
        assertEquals(1003, (int) field(engine(c), "uid"));
        // Roster buttons fill in seat order and switch to name plus online text as each student's
        // presence arrives.
        waitFor(() -> text(t, R.id.btn_student1).equals("刘子涵  在线") && text(t, R.id.btn_student2).equals("赵一鸣  在线"),
                "both students' buttons to go online");
        assertTrue(view(t, R.id.btn_student1).isEnabled());
        // Each online student gets a grid frame, so with two students the third container stays
        // empty.
        waitFor(() -> ((ViewGroup) view(t, R.id.remote_video_view_container1)).getChildCount() == 1
                && ((ViewGroup) view(t, R.id.remote_video_view_container2)).getChildCount() == 1, "two grid frames");
        assertEquals(0, ((ViewGroup) view(t, R.id.remote_video_view_container3)).getChildCount());
        // Roster buttons beyond the enrolled students are detached from the layout, so getParent
        // is null from the third button on.
        List<Button> buttons = field(t, "studentButtonList");
        assertNotNull(buttons.get(1).getParent());
        assertEquals("buttons past the roster are taken out", null, buttons.get(2).getParent());
        // The grid frames are keyed by the students' call uids.
        assertTrue(((Map<?, ?>) field(t, "studentFrameMap")).keySet().containsAll(List.of(1002, 1003)));

        // Each student sees only the teacher's video, tagged with the teacher's uid 2, shows the
        // teacher's name, and has joined the messaging channel.
        for (StudentOneForMultipleActivity s : new StudentOneForMultipleActivity[]{b, c}) {
            waitFor(() -> ((ViewGroup) view(s, R.id.remote_video_view_container)).getChildCount() == 1, "the teacher's video");
            assertEquals(2, ((ViewGroup) view(s, R.id.remote_video_view_container)).getChildAt(0).getTag());
            assertEquals("李华老师", text(s, R.id.txt_teachername));
            assertNotNull(field(field(s, "mRtmChannel"), "memberId"));
        }
        assertNotNull(field(field(t, "mRtmChannel"), "memberId"));
        // B's engine keeps C's video muted, so students see the teacher and not each other.
        assertTrue(((Collection<?>) field(engine(b), "remoteVideoMuted")).contains(1003));

        // Courses.get(1) is the second course, course 2; its start is read under the server's
        // monitor like every other read of school data.
        LocalDateTime start;
        synchronized (TestServer.server()) {
            start = TestServer.server().school().Courses.get(1).start;
        }
        // Duration.toMinutes truncates, so 9 minutes 50 seconds counts as 9; counts also accepts
        // one less.
        long minutes = Duration.between(start, LocalDateTime.now()).toMinutes();
        // Both the teacher and B show zero-padded minutes first, e.g. "09:", hence the "%02d:"
        // format.
        waitFor(() -> counts(t, minutes, "%02d:") && counts(b, minutes, "%02d:"), "the clocks to show " + minutes + " minutes");
        // The teacher reports under user id 502, and the students under their call ids.
        assertTrue(reported("teacher", 502, "enter") && reported("student", 1002, "enter")
                && reported("student", 1003, "enter"));
    }

    @Test
    public void singleAndListModeMovePickedStudentAndTeacherSound() {
        // C first, so that the shared Constants.LoginedStudent, read by both student screens, is B.
        StudentOneForMultipleActivity c = enter(C, false, StudentOneForMultipleActivity.class).get();
        // After C, B's login leaves B in the shared static student, which both student screens
        // read from then on.
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class).get();
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        // The students' private whiteboard info must arrive before single mode can move anyone
        // onto it.
        waitFor(() -> field(b, "privateWhiteInfo") != null && field(c, "privateWhiteInfo") != null, "private whiteboards");
        waitFor(() -> view(t, R.id.btn_student1).isEnabled() && view(t, R.id.btn_student2).isEnabled(), "the buttons");
        // The teacher needs both students' messaging ids to send them commands, so the map must
        // hold two entries before any mode change.
        waitFor(() -> field(t, "studentRtmListMap") != null && ((Map<?, ?>) field(t, "studentRtmListMap")).size() == 2,
                "the students' message ids");
        // The whiteboard is opened on all three screens so each has a room to compare.
        for (Activity a : new Activity[]{t, b, c}) {
            view(a, R.id.imv_whiteboard).performClick();
        }
        // In list mode all three screens share the one course whiteboard, the same board object.
        Object courseBoard = board(t);
        assertTrue(board(b) == courseBoard && board(c) == courseBoard);

        // The list-mode button switches to single mode. Each student then moves to a private room
        // named white-room-2-<student id>, and the teacher follows the picked student.
        view(t, R.id.imv_listmode).performClick();
        waitFor(() -> "white-room-2-1002".equals(field(b, "whiteUuid")) && "white-room-2-1003".equals(field(c, "whiteUuid")),
                "the students to follow SingleMode");
        // The first roster entry, B, is picked by default, so the teacher lands on B's board while
        // C stays on C's own.
        waitFor(() -> board(t) == board(b) && board(b) != courseBoard && board(c) != courseBoard && board(c) != board(b),
                "teacher and B on B's private whiteboard, C on C's");
        // The picked student's uid is held in remoteUserId, and the picked button is shown in red.
        assertEquals(1002, (int) field(t, "remoteUserId"));
        assertEquals(View.VISIBLE, view(t, R.id.btn_student1).getVisibility());
        assertEquals(Color.RED, ((Button) view(t, R.id.btn_student1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(t, R.id.remote_video_view_container).getVisibility());
        // The picked student's encoder height goes to 480 in single mode; back in list mode it
        // drops to 180.
        assertEquals(480, (int) field(field(field(engine(b), "encoderConfiguration"), "dimensions"), "height"));
        // One reference is kept because the waits below depend on the engine changing this same
        // collection.
        Collection<?> bMutes = field(engine(b), "remoteAudioMuted");
        assertFalse("the picked student keeps hearing the teacher", bMutes.contains(2));

        // Picking C mutes the teacher's audio on B's side, moves the teacher to C's board, and
        // makes C's button red and B's black.
        view(t, R.id.btn_student2).performClick();
        waitFor(() -> bMutes.contains(2), "B to stop hearing the teacher when C is picked");
        waitFor(() -> board(t) == board(c), "the teacher on C's private whiteboard");
        assertEquals(Color.RED, ((Button) view(t, R.id.btn_student2)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((Button) view(t, R.id.btn_student1)).getCurrentTextColor());
        // C sits in the second seat of course 2; its stored messaging id is what the bell must
        // target after the pick.
        String cRtmId;
        synchronized (TestServer.server()) {
            cRtmId = TestServer.server().school().Courses.get(1).Seats.get(1).RtmId;
        }
        waitFor(() -> cRtmId.equals(field(t, "rtmUserId")), "the bell pointed at C");

        // A second press returns to list mode. B hears the teacher again, every screen returns to
        // the course board, the encoder drops back, and roster buttons hide.
        view(t, R.id.imv_listmode).performClick();
        waitFor(() -> !bMutes.contains(2), "restoreTeacherSound");
        waitFor(() -> board(b) == courseBoard && board(c) == courseBoard && board(t) == courseBoard,
                "everyone back on the course whiteboard");
        assertEquals(180, (int) field(field(field(engine(b), "encoderConfiguration"), "dimensions"), "height"));
        assertEquals(View.INVISIBLE, view(t, R.id.btn_student1).getVisibility());
    }

    @Test
    public void pickedStudentHeardAndAfterTheyLeaveListModeShowsAndHearsTheOthers() {
        // B's controller is kept so B can leave later in this test.
        ActivityController<StudentOneForMultipleActivity> cb = enter(B, false, StudentOneForMultipleActivity.class);
        enter(C, false, StudentOneForMultipleActivity.class);
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        waitFor(() -> view(t, R.id.btn_student1).isEnabled() && view(t, R.id.btn_student2).isEnabled(), "the buttons");
        // Live muted sets of the teacher's engine, checked at each later step.
        Collection<?> videoMuted = field(engine(t), "remoteVideoMuted");
        Collection<?> audioMuted = field(engine(t), "remoteAudioMuted");
        // Single mode picks B at once, and B's audio is not muted on the teacher's side.
        view(t, R.id.imv_listmode).performClick();
        assertEquals(1002, (int) field(t, "remoteUserId"));
        assertFalse("the teacher hears the picked student", audioMuted.contains(1002));
        // Opening the whiteboard in single mode lands on the picked student's private room, not
        // the course room.
        view(t, R.id.imv_whiteboard).performClick();
        waitFor(() -> field(t, "whiteRoom") != null, "the teacher's whiteboard");
        assertEquals("the picked student's whiteboard", "white-room-2-1002", field(t, "whiteUuid"));
        // Picking C mutes both video and audio of B on the teacher's side and unmutes C.
        view(t, R.id.btn_student2).performClick();
        assertTrue(videoMuted.contains(1002) && audioMuted.contains(1002));
        assertFalse(videoMuted.contains(1003) || audioMuted.contains(1003));
        // B is picked again, so the student who leaves is the picked one.
        view(t, R.id.btn_student1).performClick();
        // the picked student leaves, then the teacher goes back to list mode
        cb.pause().stop().destroy();
        // B's roster button is disabled once B's leaving reaches the teacher.
        waitFor(() -> !view(t, R.id.btn_student1).isEnabled(), "B to leave");
        // Back in list mode with B gone, every mute is lifted, C's frame gets its video again, and
        // the idle runs the posted updates first.
        view(t, R.id.imv_listmode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videoMuted + " " + audioMuted, videoMuted.isEmpty() && audioMuted.isEmpty());
        assertEquals(1, ((Map<Integer, ViewGroup>) field(t, "studentFrameMap")).get(1003).getChildCount());
    }

    /**
     * Builds a dynamic proxy of a listener interface that does nothing. hashCode gives 0, equals
     * compares identity, and any other method returns null, which void callbacks ignore.
     */
    @SuppressWarnings("unchecked")
    private static <T> T noOp(Class<T> listener) {
        return (T) Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                (p, m, args) -> m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == args[0] : null);
    }

    /**
     * The client last made by otherClientInChannel, kept so send can create messages from the
     * client that owns the channel; each call replaces it.
     */
    private static RtmClient client;

    /** A second messaging client, in channel "2", for commands that this process's one client cannot send. */
    private static RtmChannel otherClientInChannel() {
        // Logs in under the fixed id test-peer and joins channel "2" with no-op listeners; null
        // callbacks mean the login and join results are not awaited.
        client = RtmClient.createInstance(RuntimeEnvironment.getApplication(), "test", noOp(RtmClientListener.class));
        client.login("token", "test-peer", null);
        RtmChannel channel = client.createChannel("2", noOp(RtmChannelListener.class));
        channel.join(null);
        return channel;
    }

    /**
     * Sends the text as a channel message, then idles the main looper so the receivers' handlers
     * have run when the caller checks.
     */
    private static void send(RtmChannel channel, String text) {
        RtmMessage m = client.createMessage();
        m.setText(text);
        channel.sendMessage(m, null);
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void studentClockAtNoonSoundCommandsAndClassOverWarning() throws Exception {
        // The class starts at 12:30 yesterday, so the expected count is over a thousand minutes;
        // that is why the check uses the unpadded "%d:".
        LocalDateTime noon = LocalDate.now().minusDays(1).atTime(12, 30);
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class, intent -> {
            synchronized (TestServer.server()) {
                // The server's course end moves a minute into the past, so the screen learns that
                // class is over while running.
                TestServer.server().school().Courses.get(1).end = LocalDateTime.now().minusMinutes(1);
            }
            // ClassTime is private in CourseInfo, so reflection sets it. LocalDateTime.toString
            // gives the date, a T and 12:30; swapping T for a space and adding ":00" makes the
            // date, a space and 12:30:00.
            CourseInfo course = (CourseInfo) intent.getSerializableExtra("courseInfo");
            try {
                Field f = CourseInfo.class.getDeclaredField("ClassTime");
                f.setAccessible(true);
                f.set(course, noon.toString().replace('T', ' ') + ":00");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Putting the course back makes the new start reach the screen whether or not the
            // extra was handed out as a copy.
            intent.putExtra("courseInfo", course);
        }).get();
        long minutes = Duration.between(noon, LocalDateTime.now()).toMinutes();
        waitFor(() -> counts(b, minutes, "%d:"), "the clock to count from 12:30 yesterday");
        // The class-over warning appears as a toast while the screen stays open.
        waitFor(() -> "课程结束时间已到，将在5分钟后自动退出课堂".equals(ShadowToast.getTextOfLatestToast()), "the class-over warning");
        assertFalse(b.isFinishing());

        // Commands are sent from a second client in the channel. Before each send the teacher must
        // still be audible, so zero, B's own id, a non-number and an applause command all leave
        // the teacher unmuted.
        RtmChannel other = otherClientInChannel();
        Collection<?> mutes = field(engine(b), "remoteAudioMuted");
        for (String text : new String[]{"muteTeacherSound|0", "muteTeacherSound|1002", "muteTeacherSound|x", "applause|1003",
                "muteTeacherSound|1003"}) {
            assertFalse(text, mutes.contains(2));
            send(other, text);
        }
        // Only the last command, which names the other student 1003, mutes the teacher for B.
        assertTrue("another student picked: the teacher is muted", mutes.contains(2));
    }

    @Test
    public void studentWithoutPermissionsJoinsOnceGrantedAndBearsCommandsAndMutes() {
        // C enters normally first, so the channel has a member before B's delayed start.
        StudentOneForMultipleActivity c = enter(C, false, StudentOneForMultipleActivity.class).get();
        Application app = RuntimeEnvironment.getApplication();
        // B's home and classroom intent are built by hand so the camera can be denied between
        // them.
        Activity h = Robolectric.buildActivity(StudentHomeActivity.class, TestServer.logIn(B, "123456", false)).setup().get();
        h.findViewById(R.id.btn_startclass).performClick();
        Intent intent = next(h, "B's classroom");
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        StudentOneForMultipleActivity b = Robolectric.buildActivity(StudentOneForMultipleActivity.class, intent).setup().get();
        // With camera permission missing, the screen creates no engine.
        assertEquals(null, engine(b));
        // A list-mode command and two mirror taps reach B before any call exists; the test
        // continues only if none of them throws.
        send(otherClientInChannel(), "ToStudent|ListMode");
        view(b, R.id.imv_mirrow).performClick();
        view(b, R.id.imv_mirrow).performClick();
        // The camera is granted and the recorded request is answered with three zeros,
        // PERMISSION_GRANTED, which makes the screen start its call.
        ShadowActivity.PermissionsRequest request = shadowOf(b).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        b.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        waitFor(() -> engine(b) != null && "2".equals(field(engine(b), "channel")), "B to join the call");
        // before the teacher's video is there, another student turns the camera off
        view(c, R.id.imv_camera).performClick();
        confirm();
        // No teacher entered in this test, so B's teacher container is still empty after C's
        // camera change.
        assertEquals(0, ((ViewGroup) view(b, R.id.remote_video_view_container)).getChildCount());
    }

    @Test
    public void raisedHandShowsStudentNameAndTapHidesIt() {
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class).get();
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        // Both roster names must be known so a raised hand can be shown with a name.
        waitFor(() -> ((Map<?, ?>) field(t, "studentNameMap")).size() == 2, "the roster");
        View hands = view(t, R.id.ll_showhands);
        // The hands panel starts out not visible.
        assertTrue(hands.getVisibility() != View.VISIBLE);

        // B's ring button raises a hand; the teacher shows the panel with B's name.
        view(b, R.id.imv_ring).performClick();
        waitFor(() -> hands.getVisibility() == View.VISIBLE, "the hands panel");
        assertEquals("刘子涵", text(t, R.id.txt_handstudentname));
        // Tapping the panel hides it again.
        hands.performClick();
        assertEquals(View.INVISIBLE, hands.getVisibility());
    }

    @Test
    public void warningBellReachesPickedStudent() {
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class).get();
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        // The bell needs B's messaging id, so the test waits for it first.
        waitFor(() -> ((Map<?, ?>) field(t, "studentRtmListMap")).containsKey(1002), "B's RTM id");
        // Single mode picks B; the idle lets posted work finish, and no effect is playing yet.
        view(t, R.id.imv_listmode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(effects(b).isEmpty());

        // The teacher's bell reaches the picked student, who plays effect 20 from a file ending in
        // warning.mp3.
        view(t, R.id.imv_ring).performClick();
        waitFor(() -> effects(b).containsKey(20), "the warning sound");
        assertTrue(effects(b).get(20).endsWith("warning.mp3"));
    }

    @Test
    public void grantedPromptStartsTheTeachersCall() {
        // Record audio is denied after the classroom intent exists, so the teacher screen starts
        // without an engine. Granting it and answering the recorded request with zeros starts the
        // call in channel "2".
        Intent home = TestServer.logIn(T2, "123456", true);
        Activity h = Robolectric.buildActivity(TeacherHomeActivity.class, home).setup().get();
        h.findViewById(R.id.btn_startclass).performClick();
        Intent intent = next(h, "the classroom");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TeacherOneForMultipleActivity t = Robolectric.buildActivity(TeacherOneForMultipleActivity.class, intent).setup().get();
        assertEquals(null, engine(t));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(t).getLastRequestedPermission();
        t.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        waitFor(() -> engine(t) != null && "2".equals(field(engine(t), "channel")), "the teacher's call");
    }

    @Test
    public void whiteboardOnlyScreenWithoutCourseTogglesRingsMirrorsAndExits() {
        // Whiteboard-only mode: iswhite "1" with room and user ids, and no course info or login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherOneForMultipleActivity.class)
                .putExtra("iswhite", "1").putExtra("room_id", "2").putExtra("user_id", "2");
        ActivityController<TeacherOneForMultipleActivity> ct = Robolectric.buildActivity(TeacherOneForMultipleActivity.class,
                intent).setup();
        TeacherOneForMultipleActivity t = ct.get();
        // Each control is pressed with no course or call behind it. The mode is pressed twice, the
        // bell once and mirror twice, so mirror ends unselected.
        for (int id : new int[]{R.id.imv_listmode, R.id.imv_listmode, R.id.imv_ring, R.id.imv_mirrow, R.id.imv_mirrow}) {
            view(t, id).performClick();
        }
        assertFalse(view(t, R.id.imv_mirrow).isSelected());
        // Tearing the screen down must reach the destroyed state without a course.
        ct.pause().stop().destroy();
        assertTrue(t.isDestroyed());
    }


    /**
     * Presses the positive button of the newest platform alert dialog, then idles the main looper
     * so its handler has run.
     */
    private static void alertOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one field of the room's member state, where the current tool, stroke color and stroke
     * width are kept.
     */
    private static Object tool(Room room, String name) {
        return field(field(room, "memberState"), name);
    }

    @Test
    public void scorePagesAndDrawingTools() throws Exception {
        StudentOneForMultipleActivity b = enter(B, false, StudentOneForMultipleActivity.class).get();
        view(b, R.id.imv_whiteboard).performClick();
        // board waits for the room to exist before the room field is read.
        board(b);
        Room room = field(b, "whiteRoom");
        // The page bar is shown while the whiteboard is open.
        assertEquals(View.VISIBLE, view(b, R.id.ll_page).getVisibility());

        // Two real 60 by 40 PNG files in temporary storage, so the upload step has readable
        // pictures.
        ArrayList<String> pictures = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File picture = File.createTempFile("score", ".png");
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
            pictures.add(picture.getPath());
        }
        // Upload starts a picker for result with request code 17; the test answers it with the two
        // paths under the select_result key.
        view(b, R.id.imv_upload).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(17, pick.requestCode);
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", pictures));
        // Each picture becomes a page, and the label reads current/total, here "1/2".
        waitFor(() -> room.getScenes().length == 2 && text(b, R.id.txt_pageIndex).equals("1/2"), "the two uploaded pages");
        // Uploaded pages live under /ppt/ with jpeg sources, and the student's upload goes through
        // the student score upload endpoint.
        assertTrue(room.getSceneState().getScenePath().startsWith("/ppt/"));
        assertTrue(room.getScenes()[0].getPpt().getSrc().endsWith(".jpeg"));
        assertTrue(TestServer.server().requests.stream().anyMatch(r -> r.toLowerCase().contains("post /api/student/uploadscorefile")));
        // After confirmation, a blank page using the score.jpg image becomes the first page,
        // making "1/3".
        view(b, R.id.imv_whitescore).performClick();
        alertOk();
        waitFor(() -> room.getScenes().length == 3 && text(b, R.id.txt_pageIndex).equals("1/3"), "the blank page");
        assertTrue(room.getScenes()[0].getPpt().getSrc().endsWith("/files/score/score.jpg"));

        // Paging right and left moves by one; left from the first page wraps to "3/3".
        view(b, R.id.arrow_right).performClick();
        waitFor(() -> text(b, R.id.txt_pageIndex).equals("2/3"), "the next page");
        view(b, R.id.arrow_left).performClick();
        waitFor(() -> text(b, R.id.txt_pageIndex).equals("1/3"), "the page before");
        view(b, R.id.arrow_left).performClick();
        waitFor(() -> text(b, R.id.txt_pageIndex).equals("3/3"), "the last page, wrapping");
        // Removing the current page after confirmation leaves two pages.
        view(b, R.id.imv_remove_score).performClick();
        alertOk();
        waitFor(() -> room.getScenes().length == 2, "the page to go");

        // The pen selects the pencil; yellow and large then set color 245, 222, 50 and width 4.5.
        view(b, R.id.imv_pen).performClick();
        assertEquals("pencil", tool(room, "currentApplianceName"));
        view(b, R.id.imv_yellowpen).performClick();
        view(b, R.id.imv_largepen).performClick();
        assertArrayEquals(new int[]{245, 222, 50}, (int[]) tool(room, "strokeColor"));
        assertEquals(4.5, (double) tool(room, "strokeWidth"), 0);
        // Tools are exclusive: the ellipse deselects the pen icon.
        view(b, R.id.imv_round).performClick();
        assertEquals("ellipse", tool(room, "currentApplianceName"));
        assertFalse(view(b, R.id.imv_pen).isSelected());
        view(b, R.id.imv_pen).performClick();
        assertEquals("pencil", tool(room, "currentApplianceName"));
        view(b, R.id.imv_rub).performClick();
        assertEquals("eraser", tool(room, "currentApplianceName"));
        // A second tap on the text tool goes back to the selector.
        view(b, R.id.imv_word).performClick();
        assertEquals("text", tool(room, "currentApplianceName"));
        view(b, R.id.imv_word).performClick();
        assertEquals("selector", tool(room, "currentApplianceName"));
    }

    @Test
    public void metronomePlusMinusPlayBeatAtSeekBarRate() {
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        SeekBar bar = view(t, R.id.sb_metronome);
        Map<Integer, String> beats = effects(t);
        // Progress is beats per minute. Plus from 59 gives 60 and plays one beat; minus returns to
        // 59 and plays another.
        bar.setProgress(59);
        view(t, R.id.imv_plus).performClick();
        assertEquals(60, bar.getProgress());
        waitFor(() -> beats.size() == 1, "the first beat");
        view(t, R.id.imv_minus).performClick();
        assertEquals(59, bar.getProgress());
        waitFor(() -> beats.size() == 2, "a beat on minus");

        // At 240 a minute beats are 60000/240 = 250 ms apart. Going from 2 to 6 entries takes four
        // more beats, at least three gaps, so 750 ms less 50 ms of slack.
        bar.setProgress(240);
        long t0 = System.currentTimeMillis();
        view(t, R.id.imv_play).performClick();
        waitFor(() -> beats.size() == 6, "four beats at 240 a minute");
        long elapsed = System.currentTimeMillis() - t0;
        assertTrue("beats came " + elapsed + " ms apart in total", elapsed >= 3 * 250 - 50);
        // Effect id n plays the file metro<n>.mp3, ids 1 to 6.
        assertTrue(beats.get(1).endsWith("metro1.mp3") && beats.get(6).endsWith("metro6.mp3"));
        // Pauses the metronome so no beats keep playing after the test.
        view(t, R.id.imv_pause).performClick();
    }

    @Test
    public void teacherUploadedScoresLoadFromTheFilesAddress() throws Exception {
        TeacherOneForMultipleActivity t = enter(T2, true, TeacherOneForMultipleActivity.class).get();
        view(t, R.id.imv_whiteboard).performClick();
        // Waits for the teacher's whiteboard room before uploading.
        board(t);
        Room room = field(t, "whiteRoom");
        File picture = File.createTempFile("score", ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        view(t, R.id.imv_upload).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(t).getNextStartedActivityForResult();
        // The picker is answered with one readable PNG path under select_result.
        shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(picture.getPath()))));
        waitFor(() -> room.getSceneState().getScenePath().startsWith("/ppt/"), "the uploaded page");
        String src = room.getScenes()[0].getPpt().getSrc();
        // The teacher's page loads from the server's Files path with a jpeg name.
        assertTrue(src, src.startsWith("https://www.music-school.example/Files/") && src.endsWith(".jpeg"));
    }

    @Test
    public void cameraMicSwitchMirrorMoreAndLeave() {
        ActivityController<StudentOneForMultipleActivity> cb = enter(B, false, StudentOneForMultipleActivity.class);
        StudentOneForMultipleActivity b = cb.get();
        ActivityController<TeacherOneForMultipleActivity> ct = enter(T2, true, TeacherOneForMultipleActivity.class);
        // The engine reference is kept because the screen's field no longer helps after it is
        // destroyed.
        Object e = engine(b);

        // Camera off after confirmation mutes local video, selects the icon and hides the local
        // preview; the stop-camera panel turns the camera back on after another confirmation.
        view(b, R.id.imv_camera).performClick();
        confirm();
        assertTrue((boolean) field(e, "localVideoMuted"));
        assertTrue(view(b, R.id.imv_camera).isSelected());
        assertEquals(View.INVISIBLE, view(b, R.id.local_video_view_container).getVisibility());
        view(b, R.id.ll_stopcamera).performClick();
        confirm();
        assertFalse((boolean) field(e, "localVideoMuted"));

        // Mute after confirmation sets localAudioMuted, and switch moves to the back camera.
        view(b, R.id.imv_mutemicro).performClick();
        confirm();
        assertTrue((boolean) field(e, "localAudioMuted"));
        view(b, R.id.imv_switch).performClick();
        assertFalse((boolean) field(e, "frontCamera"));
        // Mirror sets the remote view mirror parameter as a JSON flag, true and then false.
        view(b, R.id.imv_mirrow).performClick();
        assertEquals("{\"che.video.enableRemoteViewMirror\":true}", field(e, "parameters"));
        view(b, R.id.imv_mirrow).performClick();
        assertEquals("{\"che.video.enableRemoteViewMirror\":false}", field(e, "parameters"));

        // More opens the extra panel.
        view(b, R.id.imv_more).performClick();
        assertEquals(View.VISIBLE, view(b, R.id.ll_morepanel).getVisibility());

        // The teacher must be on screen first; after the teacher ends class, B's teacher frame
        // empties and the server records the teacher's leave.
        ViewGroup teacherVideo = view(b, R.id.remote_video_view_container);
        waitFor(() -> teacherVideo.getChildCount() == 1, "the teacher's video");
        view(ct.get(), R.id.txt_overclass).performClick();
        confirm();
        ct.pause().stop().destroy();
        waitFor(() -> teacherVideo.getChildCount() == 0 && reported("teacher", 502, "leave"), "the teacher to leave");

        // B ends class, finishes and is destroyed. The engine is destroyed and out of the channel,
        // the listener leaves the chat manager, and the leave is reported.
        view(b, R.id.txt_overclass).performClick();
        confirm();
        assertTrue(b.isFinishing());
        cb.pause().stop().destroy();
        assertTrue((boolean) field(e, "destroyed"));
        assertFalse(((List<?>) field(AGApplication.the().getChatManager(), "mListenerList"))
                .contains(field(b, "mClientListener")));
        waitFor(() -> reported("student", 1002, "leave"), "the leave-time report");
        assertEquals(null, field(e, "channel"));
    }
}
