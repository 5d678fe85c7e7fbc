/*
 * Drives the one-to-one classroom of course 1 under Robolectric against the in-process test
 * server, without the home screens. enter posts the login and current-course requests itself
 * through the app's OkHttp client, registers a fresh messaging id for the room, logs the app's one
 * messaging client in, and builds the classroom intent by hand. Tests then click views and read
 * private fields of the screens, their call engine and whiteboard room through TestServer.field,
 * polling with waitFor where work is asynchronous. The teacher's reports carry user id 501 and the
 * student's 1001.
 */
package com.mivevo.mifanmusic;

import static com.mivevo.mifanmusic.TestServer.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herewhite.sdk.Room;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Extend.MyTextView;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.agora.rtc.RtcEngine;
import okhttp3.FormBody;
import okhttp3.Request;
import schoolserver.School;

@RunWith(RobolectricTestRunner.class)
public class OneForOneClassTest {
    /**
     * Password as sent to both login endpoints.
     */
    private static final String PASSWORD_MD5 = "e14fcd72fc01736928c70c08a0328de5";
    private static final Gson GSON = new Gson();

    /**
     * Clears server state and grants the three permissions the classroom checks, so each screen
     * starts its call as soon as it is set up.
     */
    @Before
    public void setUp() {
        TestServer.reset();
        TestServer.use();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- entering as the home screens do ----

    private static String post(String path, String... kv) {
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        // Uses the app's own OkHttp client and blocks on execute; any failure, including reading
        // the body, becomes an AssertionError so the test stops there.
        Request request = new Request.Builder().url("https://www.music-school.example/api/" + path)
                .post(form.build()).build();
        try {
            return OkHttpUtils.getOkHttpClient().newCall(request).execute().body().string();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Parses the JsonResult envelope and returns its data member; the TypeToken carries the
     * generic type Gson needs at runtime.
     */
    private static <T> T data(String json, TypeToken<JsonResult<T>> type) {
        JsonResult<T> result = GSON.fromJson(json, type.getType());
        return result.getData();
    }

    /** Logs in, fetches the current course, registers a fresh RTM id for the room and logs the client in. */
    private static Intent enter(boolean teacher) {
        CourseInfo course;
        if (teacher) {
            // The teacher endpoint takes login_name, while the student endpoint below takes
            // loginname; the course is then fetched for the logged-in side.
            post("Teacher/TeacherLogin", "login_name", "13900000001", "password", PASSWORD_MD5);
            course = data(post("Teacher/GetCurrentCourseInfo"), new TypeToken<JsonResult<CourseInfo>>() { });
        } else {
            post("Student/StudentLogin", "loginname", "13800000001", "password", PASSWORD_MD5);
            course = data(post("Student/GetStudentCurrentCourseInfo", "studentId", "1001"),
                    new TypeToken<JsonResult<CourseInfo>>() { });
        }
        // A new random id on every entry, so a student who comes back appears under a different id
        // the teacher has to look up again.
        String rtmId = UUID.randomUUID().toString();
        // typeId "1" stores the id as the teacher's and "0" as the student's, for the room of the
        // fetched course.
        post("Teacher/UpdateRtmId", "typeId", teacher ? "1" : "0", "roomId", String.valueOf(course.getId()),
                "rtmId", rtmId);
        String token = data(post("Teacher/GetRTMToken", "uid", rtmId), new TypeToken<JsonResult<String>>() { });
        // One messaging client in the app: the first screen's login holds it, a later one fails as at home.
        AGApplication.the().getChatManager().getRtmClient().login(token, rtmId, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                teacher ? TeacherOneForOneActivity.class : StudentOneForOneActivity.class);
        intent.putExtra("room_id", String.valueOf(course.getId()));
        // The teacher's user id is the course id, "1", which matches the teacher's call uid 1 in
        // the tests; the student uses 1001.
        intent.putExtra("user_id", teacher ? String.valueOf(course.getId()) : "1001");
        intent.putExtra("whiteUuid", course.getWhiteRoomUuId());
        intent.putExtra("whiteRoomToken", course.getWhiteRoomToken());
        intent.putExtra("courseInfo", course);
        // The messaging id travels in the intent so tests can compare it with what the teacher
        // looks up.
        intent.putExtra("rtmId", rtmId);
        return intent;
    }

    private static ActivityController<StudentOneForOneActivity> studentScreen() {
        return Robolectric.buildActivity(StudentOneForOneActivity.class, enter(false)).setup();
    }

    private static ActivityController<TeacherOneForOneActivity> teacherScreen() {
        return Robolectric.buildActivity(TeacherOneForOneActivity.class, enter(true)).setup();
    }

    // ---- reading what the screens and the stand-ins hold ----

    private static Object engine(Activity a) {
        return field(a, "mRtcEngine");
    }

    /**
     * Case-insensitive substring match over the request lines the server recorded.
     */
    private static boolean requested(String path) {
        for (String r : TestServer.server().requests) {
            if (r.toLowerCase().contains(path.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the server has stored a time report of the kind ("enter", "leave") for the side on course 1. */
    private static boolean reported(String role, String kind) {
        synchronized (TestServer.server()) {
            for (School.Report r : TestServer.server().school().reports) {
                // The user id is chosen from the role, 501 for the teacher and 1001 for the
                // student.
                if (r.CourseId == 1 && r.Role.equals(role) && r.Kind.equals(kind)
                        && r.UserId == (role.equals("teacher") ? 501 : 1001)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Clicks, then passes through waitFor with a condition that is already true, so pending
        // work gets its chance to run before the caller reads state.
        TestServer.waitFor(() -> true, "idle");
    }

    /**
     * Presses the positive button of the newest material dialog; used for camera, mic and leave
     * confirmations.
     */
    private static void confirmMaterial() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Presses the positive button of the newest platform alert dialog; used for adding and
     * removing pages.
     */
    private static void confirmAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the whiteboard on the screen and waits until its room exists before returning it.
     */
    private static Room room(Activity a) {
        a.findViewById(R.id.imv_whiteboard).performClick();
        TestServer.waitFor(() -> field(a, "whiteRoom") != null, "the whiteboard room");
        return field(a, "whiteRoom");
    }

    /**
     * The page label reads current/total, e.g. "2/3".
     */
    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_pageIndex)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void enterJoinsTheCallAndCountsTheClock() {
        TeacherOneForOneActivity t = teacherScreen().get();
        StudentOneForOneActivity s = studentScreen().get();
        // Both sides must have reported entry and joined channel "1", the course id.
        TestServer.waitFor(() -> reported("teacher", "enter") && reported("student", "enter")
                && "1".equals(field(engine(t), "channel")) && "1".equals(field(engine(s), "channel")), "both to join");
        assertEquals(1, (int) field(engine(t), "uid"));
        assertEquals(1001, (int) field(engine(s), "uid"));
        // The student's engine has a local canvas, and its preview frame sits in the local
        // container.
        assertNotNull(field(engine(s), "localCanvas"));
        assertEquals(1, ((ViewGroup) s.findViewById(R.id.local_video_view_container)).getChildCount());
        ViewGroup sRemote = s.findViewById(R.id.remote_video_view_container);
        ViewGroup tRemote = t.findViewById(R.id.remote_video_view_container);
        // Each side gets one remote frame, tagged with the other side's uid: 1 for the teacher and
        // 1001 for the student.
        TestServer.waitFor(() -> sRemote.getChildCount() == 1 && tRemote.getChildCount() == 1, "the other's video");
        assertEquals(1, sRemote.getChildAt(0).getTag());
        assertEquals(1001, tRemote.getChildAt(0).getTag());
        // The screens poll the classroom status for room 1.
        TestServer.waitFor(() -> requested("GetClassRoomStatus?roomId=1"), "the status poll");
        // After one tick the clock's minute part must lie within one of the minutes since
        // ClassTime. For example, 10 minutes 40 seconds gives since 10, so 9 or 10 passes.
        for (Activity a : new Activity[]{s, t}) {
            TextView clock = a.findViewById(R.id.txt_showtime);
            String first = clock.getText().toString();
            TestServer.waitFor(() -> !clock.getText().toString().equals(first), "a clock tick");
            long since = Duration.between(LocalDateTime.parse(((CourseInfo) field(a, "courseInfo")).getClassTime(),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), LocalDateTime.now()).toMinutes();
            long shown = Long.parseLong(clock.getText().toString().split(":")[0]);
            assertTrue(clock.getText() + " for " + since + " min", shown >= since - 1 && shown <= since);
        }
    }

    @Test
    public void teacherUploadsScorePagesThatTheStudentSees() throws Exception {
        TeacherOneForOneActivity t = teacherScreen().get();
        StudentOneForOneActivity s = studentScreen().get();
        Room tRoom = room(t);
        Room sRoom = room(s);
        // A 40 by 60 PNG in the app's cache directory gives the upload a readable picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Upload opens an ACTION_GET_CONTENT picker for result, answered below with the file path
        // under select_result.
        click(t, R.id.imv_upload);
        Intent picker = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        shadowOf(t).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        // The student's room follows onto the uploaded page under /ppt/, whose source is a jpeg
        // from the server's Files path.
        TestServer.waitFor(() -> sRoom.getSceneState().getScenePath().startsWith("/ppt/"), "the uploaded page");
        String src = sRoom.getSceneState().getScenes()[0].getPpt().getSrc();
        assertTrue(src, src.startsWith("https://www.lesson-server.example/Files/") && src.endsWith(".jpeg"));
        TestServer.waitFor(() -> "1/1".equals(label(s)) && "1/1".equals(label(t)), "the labels");

        // The blank page is inserted first, using score.jpg, so both sides read "1/2".
        click(t, R.id.imv_whitescore);
        confirmAlert();
        TestServer.waitFor(() -> sRoom.getScenes().length == 2 && "1/2".equals(label(s)), "the blank page");
        assertTrue(sRoom.getSceneState().getScenes()[0].getPpt().getSrc().endsWith("/files/score/score.jpg"));
        // Teacher paging shows on both sides, and right from the last page wraps to the first. The
        // student's left press then moves the teacher too, so paging goes both ways.
        click(t, R.id.arrow_right);
        TestServer.waitFor(() -> "2/2".equals(label(t)) && "2/2".equals(label(s)), "the next page");
        click(t, R.id.arrow_right);
        TestServer.waitFor(() -> "1/2".equals(label(t)), "wrapping to the first page");
        click(s, R.id.arrow_left);
        TestServer.waitFor(() -> "2/2".equals(label(t)), "the student's turn back to the last page");
        // The uploaded page is now second, after the blank one.
        assertEquals(src, tRoom.getSceneState().getScenes()[1].getPpt().getSrc());

        // Removing the current page, the uploaded one, leaves only the blank page, "1/1".
        click(t, R.id.imv_remove_score);
        confirmAlert();
        TestServer.waitFor(() -> "1/1".equals(label(s)), "the page removed");
        assertTrue(sRoom.getSceneState().getScenes()[0].getPpt().getSrc().endsWith("/files/score/score.jpg"));
    }

    @Test
    public void drawingToolsSetTheMemberStateAndIcons() {
        StudentOneForOneActivity s = studentScreen().get();
        Room room = room(s);
        // A new room starts with the selector tool.
        assertEquals("selector", field(field(room, "memberState"), "currentApplianceName"));
        // The pen selects the pencil and opens its panel; blue and large set color 78, 157, 242
        // and width 4.5 and select both icons.
        click(s, R.id.imv_pen);
        assertTrue(s.findViewById(R.id.imv_pen).isSelected());
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_penpanel).getVisibility());
        click(s, R.id.imv_bluepen);
        click(s, R.id.imv_largepen);
        Object pen = field(room, "memberState");
        assertEquals("pencil", field(pen, "currentApplianceName"));
        assertArrayEquals(new int[]{78, 157, 242}, field(pen, "strokeColor"));
        assertEquals(4.5, (double) field(pen, "strokeWidth"), 0);
        assertTrue(s.findViewById(R.id.imv_bluepen).isSelected() && s.findViewById(R.id.imv_largepen).isSelected());
        // The mask behind the pen panel closes it.
        click(s, R.id.ll_mask);
        assertEquals(View.INVISIBLE, s.findViewById(R.id.ll_penpanel).getVisibility());

        // Tools are exclusive: each choice selects its icon and deselects the previous one. Text
        // sets size 40, and a second text tap returns to the selector.
        click(s, R.id.imv_round);
        assertEquals("ellipse", field(field(room, "memberState"), "currentApplianceName"));
        assertTrue(s.findViewById(R.id.imv_round).isSelected());
        assertFalse(s.findViewById(R.id.imv_pen).isSelected());
        click(s, R.id.imv_rub);
        assertEquals("eraser", field(field(room, "memberState"), "currentApplianceName"));
        assertFalse(s.findViewById(R.id.imv_round).isSelected());
        click(s, R.id.imv_word);
        assertEquals("text", field(field(room, "memberState"), "currentApplianceName"));
        assertEquals(40.0, (double) field(field(room, "memberState"), "textSize"), 0);
        assertTrue(s.findViewById(R.id.imv_word).isSelected() && !s.findViewById(R.id.imv_rub).isSelected());
        click(s, R.id.imv_word);
        assertEquals("selector", field(field(room, "memberState"), "currentApplianceName"));

        // Closing the whiteboard hides it and brings back the class toolbox.
        click(s, R.id.imv_whiteboard);
        assertFalse(s.findViewById(R.id.imv_whiteboard).isSelected());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.ll_whiteboard).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_class_toolbox).getVisibility());
    }

    @Test
    public void studentWithoutPermissionsJoinsOnceGrantedAndBearsTheTeachersCameraOn() {
        TeacherOneForOneActivity t = teacherScreen().get();
        TestServer.waitFor(() -> "1".equals(field(engine(t), "channel")), "the teacher to join");
        // The teacher's camera is off before the student arrives.
        click(t, R.id.imv_camera);
        confirmMaterial();
        // With the camera denied the student screen has no engine; mirror taps still toggle the
        // icon and end unselected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StudentOneForOneActivity s = studentScreen().get();
        assertNull(engine(s));
        click(s, R.id.imv_mirrow);
        click(s, R.id.imv_mirrow);
        assertFalse(s.findViewById(R.id.imv_mirrow).isSelected());
        ShadowActivity.PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
        // The camera is granted and the recorded request answered with zeros, so the student joins
        // channel "1".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        TestServer.waitFor(() -> engine(s) != null && "1".equals(field(engine(s), "channel")), "the student to join");
        // the camera comes on while the student has no view of the teacher yet
        click(t, R.id.imv_camera);
        confirmMaterial();
        ViewGroup sRemote = s.findViewById(R.id.remote_video_view_container);
        // When the teacher's camera comes back on, the student gets a teacher frame.
        TestServer.waitFor(() -> sRemote.getChildCount() == 1, "the teacher's video");
    }

    @Test
    public void replayStartsTheClassAgainOnce() {
        StudentOneForOneActivity s = studentScreen().get();
        TestServer.waitFor(() -> "1".equals(field(engine(s), "channel")), "the call");
        // The old engine is kept to check that replay left its channel.
        Object before = engine(s);
        List<?> listeners = field(AGApplication.the().getChatManager(), "mListenerList");
        // The listener count is taken before replay, so it can show the replay did not add a
        // second messaging listener.
        int count = listeners.size();
        click(s, R.id.imv_replay);
        TestServer.waitFor(() -> "1".equals(field(engine(s), "channel")), "the call again");
        assertNull(field(before, "channel"));
        assertEquals(count, listeners.size());
        // After a tick, three real seconds may add at most four seconds to the clock; one second
        // of slack shows it counts once per second.
        TextView clock = s.findViewById(R.id.txt_showtime);
        String shown = clock.getText().toString();
        TestServer.waitFor(() -> !clock.getText().toString().equals(shown), "a clock tick");
        int first = seconds(clock);
        long start = System.currentTimeMillis();
        TestServer.waitFor(() -> System.currentTimeMillis() - start > 3000, "three seconds");
        assertTrue(clock.getText().toString(), seconds(clock) - first <= 4);
    }

    /**
     * Parses a clock of minutes and seconds, e.g. "12:05" gives 12*60+5 = 725.
     */
    private static int seconds(TextView clock) {
        String[] parts = clock.getText().toString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    public void teachersBellRingsOnTheStudentsSide() {
        // The first student's controller is kept; the teacher must see the student and hold the
        // student's messaging id before the student leaves.
        ActivityController<StudentOneForOneActivity> first = studentScreen();
        TeacherOneForOneActivity t = teacherScreen().get();
        ViewGroup tRemote = t.findViewById(R.id.remote_video_view_container);
        TestServer.waitFor(() -> tRemote.getChildCount() == 1
                && first.getIntent().getStringExtra("rtmId").equals(field(t, "rtmUserId")), "the call");
        // the student leaves and enters again under a fresh RTM id, which the teacher looks up on their join
        first.pause().stop().destroy();
        ActivityController<StudentOneForOneActivity> sc = studentScreen();
        StudentOneForOneActivity s = sc.get();
        // The teacher must look up the new id given to the returning student.
        TestServer.waitFor(() -> sc.getIntent().getStringExtra("rtmId").equals(field(t, "rtmUserId")),
                "the student's new RTM id");
        // The student's audio manager must exist before the bell rings.
        TestServer.waitFor(() -> field(s, "audio_manager") != null, "the student's call engine");
        // The bell plays effect 20 on the student's engine, from a warning.mp3 file that is not
        // empty.
        click(t, R.id.imv_ring);
        Map<Integer, String> playing = field(field(engine(s), "effects"), "playing");
        TestServer.waitFor(() -> playing.containsKey(20), "the warning sound");
        assertTrue(playing.get(20).endsWith("warning.mp3"));
        assertTrue(new File(playing.get(20)).length() > 0);
    }

    @Test
    public void metronomeBeatsAtTheSeekBarsRate() {
        TeacherOneForOneActivity t = teacherScreen().get();
        // The metronome button opens its panel.
        click(t, R.id.imv_metronome);
        assertEquals(View.VISIBLE, t.findViewById(R.id.ll_metronome_panel).getVisibility());
        Map<Integer, String> playing = field(field(engine(t), "effects"), "playing");
        SeekBar bar = t.findViewById(R.id.sb_metronome);
        // At 120 a minute beats are 500 ms apart, so three beats take at least two gaps, 1000 ms,
        // less 100 ms of slack.
        bar.setProgress(120);
        long start = System.currentTimeMillis();
        TestServer.waitFor(() -> playing.size() >= 3, "three beats");
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertTrue(playing.get(1).endsWith("metro1.mp3") && playing.get(3).endsWith("metro3.mp3"));
        // The rate is shown in the TextView inside MyTextView.
        TextView number = ((MyTextView) t.findViewById(R.id.txt_mmetronome)).getTextView();
        assertEquals("120", number.getText().toString());
        // Plus and minus move the bar by one and update the shown number: 120 to 121, then two
        // minus presses to 119.
        click(t, R.id.imv_plus);
        assertEquals(121, bar.getProgress());
        assertEquals("121", number.getText().toString());
        click(t, R.id.imv_minus);
        click(t, R.id.imv_minus);
        assertEquals("119", number.getText().toString());
        // After pause, play starts beats again, so the count grows past the paused value.
        click(t, R.id.imv_pause);
        int beats = playing.size();
        click(t, R.id.imv_play);
        TestServer.waitFor(() -> playing.size() > beats, "the beat to play again");
    }

    @Test
    public void cameraMicSwitchAndMirrorGoThroughTheCallEngine() {
        TeacherOneForOneActivity t = teacherScreen().get();
        StudentOneForOneActivity s = studentScreen().get();
        ViewGroup sRemote = s.findViewById(R.id.remote_video_view_container);
        // Both the student's teacher frame and the teacher's remote uid 1001 must be in place
        // before the checks.
        TestServer.waitFor(() -> sRemote.getChildCount() == 1 && (int) field(t, "mRemoteUid") == 1001, "the call");
        // Camera off after confirmation mutes local video and hides the local preview; the
        // student's teacher frame goes GONE until the camera comes back.
        click(t, R.id.imv_camera);
        confirmMaterial();
        assertTrue(field(engine(t), "localVideoMuted"));
        assertTrue(t.findViewById(R.id.imv_camera).isSelected());
        assertEquals(View.INVISIBLE, t.findViewById(R.id.local_video_view_container).getVisibility());
        TestServer.waitFor(() -> sRemote.getChildAt(0).getVisibility() == View.GONE, "the student to lose the video");
        click(t, R.id.ll_stopcamera);
        confirmMaterial();
        assertFalse(field(engine(t), "localVideoMuted"));
        TestServer.waitFor(() -> sRemote.getChildAt(0).getVisibility() == View.VISIBLE, "the video back");

        // Mute after confirmation sets localAudioMuted and selects the icon; switch moves to the
        // back camera.
        click(t, R.id.imv_mutemicro);
        confirmMaterial();
        assertTrue(field(engine(t), "localAudioMuted"));
        assertTrue(t.findViewById(R.id.imv_mutemicro).isSelected());
        click(t, R.id.imv_switch);
        assertFalse(field(engine(t), "frontCamera"));
        // Mirror sets the render mode pair for uid 1001, {2, 1} when on and {2, 2} when off.
        click(t, R.id.imv_mirrow);
        Map<Integer, int[]> modes = field(engine(t), "remoteRenderModes");
        assertArrayEquals(new int[]{2, 1}, modes.get(1001));
        assertTrue(t.findViewById(R.id.imv_mirrow).isSelected());
        click(t, R.id.imv_mirrow);
        assertArrayEquals(new int[]{2, 2}, modes.get(1001));
    }

    @Test
    public void resetStartsCallClockAndMessagingOnce() {
        TeacherOneForOneActivity t = teacherScreen().get();
        studentScreen();
        TestServer.waitFor(() -> (int) field(t, "mRemoteUid") == 1001, "the call");
        Room board = room(t);
        Object before = engine(t);
        // Reset leaves the whiteboard room, so the board no longer lists it.
        click(t, R.id.imv_repaly);
        assertFalse(((java.util.List<?>) field(field(board, "board"), "rooms")).contains(board));
        // Reset builds a new engine in channel "1"; the old one has left and is destroyed.
        TestServer.waitFor(() -> engine(t) != before && "1".equals(field(engine(t), "channel")), "the call again");
        assertNull(field(before, "channel"));
        assertTrue(field(before, "destroyed"));
        // Only one teacher messaging listener stays registered after reset.
        java.util.List<?> listeners = field(AGApplication.the().getChatManager(), "mListenerList");
        assertEquals(1, listeners.stream().filter(l -> l instanceof TeacherOneForOneActivity.MyRtmClientListener).count());
        // After a tick, two real seconds may add at most three, so only one clock is counting.
        TextView clock = t.findViewById(R.id.txt_showtime);
        String shown = clock.getText().toString();
        TestServer.waitFor(() -> !clock.getText().toString().equals(shown), "a clock tick");
        int first = seconds(clock);
        long until = System.currentTimeMillis() + 2000;
        TestServer.waitFor(() -> System.currentTimeMillis() > until, "two seconds");
        assertTrue(clock.getText() + " after " + first, seconds(clock) - first <= 3);
    }

    @Test
    public void grantedPromptStartsTheCallAndEarlyCameraOffIsSafe() {
        StudentOneForOneActivity s = studentScreen().get();
        // The student is in the call before the teacher's camera is denied.
        TestServer.waitFor(() -> "1".equals(field(engine(s), "channel")), "the student's call");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        TeacherOneForOneActivity t = teacherScreen().get();
        assertNull(engine(t));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(t).getLastRequestedPermission();
        // Answering the recorded request with zeros starts the teacher's call in channel "1".
        t.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        TestServer.waitFor(() -> engine(t) != null && "1".equals(field(engine(t), "channel")), "the teacher's call");
        // the student's camera goes off before the teacher has decoded a frame of it
        ((RtcEngine) engine(s)).muteLocalVideoStream(true);
        ViewGroup remote = t.findViewById(R.id.remote_video_view_container);
        // The teacher still gets a frame for the student even though the camera went off first.
        TestServer.waitFor(() -> remote.getChildCount() == 1, "the student's video");
    }

    @Test
    public void whiteboardOnlyScreenRingsMirrorsAndExits() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherOneForOneActivity.class)
                .putExtra("iswhite", "1").putExtra("room_id", "1").putExtra("user_id", "1");
        ActivityController<TeacherOneForOneActivity> tc = Robolectric.buildActivity(TeacherOneForOneActivity.class, intent)
                .setup();
        TeacherOneForOneActivity t = tc.get();
        // Without a course, the leave button shows the exit label.
        assertEquals("退出", ((TextView) t.findViewById(R.id.txt_overclass)).getText().toString());
        click(t, R.id.imv_ring);
        click(t, R.id.imv_mirrow);
        click(t, R.id.imv_mirrow);
        assertFalse(t.findViewById(R.id.imv_mirrow).isSelected());
        tc.pause().stop().destroy();
    }

    @Test
    public void leavingReportsTheTimeAndLeavesCallAndRoom() {
        ActivityController<TeacherOneForOneActivity> tc = teacherScreen();
        TeacherOneForOneActivity t = tc.get();
        ActivityController<StudentOneForOneActivity> sc = studentScreen();
        StudentOneForOneActivity s = sc.get();
        // The student's room and engine are kept for checks after the screen is destroyed.
        Room sRoom = room(s);
        Object sEngine = engine(s);
        ViewGroup tRemote = t.findViewById(R.id.remote_video_view_container);
        TestServer.waitFor(() -> tRemote.getChildCount() == 1, "the call");
        // The student ends class after confirmation and finishes; the teacher's remote frame
        // empties and the leave is reported.
        click(s, R.id.txt_overclass);
        confirmMaterial();
        assertTrue(s.isFinishing());
        sc.pause().stop().destroy();
        TestServer.waitFor(() -> reported("student", "leave") && tRemote.getChildCount() == 0,
                "the student's leave");
        // Leaving clears the channel, destroys the engine and leaves the whiteboard room. It also
        // logs out the messaging client, leaving userId null, and removes the screen's listener.
        assertNull(field(sEngine, "channel"));
        assertTrue(field(sEngine, "destroyed"));
        assertFalse(((java.util.List<?>) field(field(sRoom, "board"), "rooms")).contains(sRoom));
        assertNull(field(AGApplication.the().getChatManager().getRtmClient(), "userId"));
        assertFalse(((List<?>) field(AGApplication.the().getChatManager(), "mListenerList"))
                .contains(field(s, "mClientListener")));
        // The teacher's engine is kept so its destroyed flag can be checked after the screen goes.
        Object tEngine = engine(t);
        click(t, R.id.txt_overclass);
        confirmMaterial();
        tc.pause().stop().destroy();
        TestServer.waitFor(() -> reported("teacher", "leave"), "the teacher's leave");
        assertTrue(field(tEngine, "destroyed"));
    }

    // ---- rules and error paths ----

    @Test
    public void classClockReadsTheNoonHour() {
        // 11:50 to 12:30 is 40 minutes, 2,400,000 ms; the difference holds only if the 12 of noon
        // is read as hour 12.
        assertEquals(40 * 60_000L, StudentOneForOneActivity.fromDateStringToLong("2026-03-02 12:30:00")
                - StudentOneForOneActivity.fromDateStringToLong("2026-03-02 11:50:00"));
    }

    @Test
    public void endedClassIsAnnouncedByTheStatusPoll() {
        // The course info is fetched first, then the server's end moves into the past. The status
        // poll sets iscloseRoom2 to 0 and shows the class-over toast.
        Intent intent = enter(false);
        synchronized (TestServer.server()) {
            TestServer.server().school().course(1).end = LocalDateTime.now().minusMinutes(1);
        }
        StudentOneForOneActivity s = Robolectric.buildActivity(StudentOneForOneActivity.class, intent).setup().get();
        TestServer.waitFor(() -> (int) field(s, "iscloseRoom2") == 0, "the class-over signal");
        assertEquals("课程结束时间已到，将在5分钟后自动退出课堂", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadablePictureIsNotUploaded() {
        TeacherOneForOneActivity t = teacherScreen().get();
        room(t);
        click(t, R.id.imv_upload);
        Intent picker = shadowOf(t).getNextStartedActivityForResult().intent;
        ArrayList<String> chosen = new ArrayList<>();
        // A path with no file behind it cannot be read.
        chosen.add("/no/such/picture.png");
        shadowOf(t).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        // The upload error toast appears, and the room stays on the /init scene with no page
        // added.
        TestServer.waitFor(() -> "上传图片出错".equals(ShadowToast.getTextOfLatestToast()), "the upload error");
        assertEquals("/init", ((Room) field(t, "whiteRoom")).getSceneState().getScenePath());
    }
}
