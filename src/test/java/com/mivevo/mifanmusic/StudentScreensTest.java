/*
 * Robolectric tests that drive the student screens, and the teacher's password and name screens,
 * against the school model held by TestServer. Each test logs in through TestServer.logIn, builds
 * activities, clicks their buttons, and then waits through TestServer.waitFor for a toast, a
 * started intent or filled views. It then compares screen texts and the data written to the School
 * model from school(). setUp clears the static login fields in Constants and the static logo
 * bitmap, so no test sees the login or logo of an earlier one. The small helpers read plain texts,
 * MyTextView counters and bitmap images by view id.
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
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.MyTextView;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.xuexiang.xaop.util.MD5Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.School;

@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest {
    /**
     * Holds the JPEG picked in the avatar test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Reset runs before use, so each test starts from the same school data.
        TestServer.reset();
        TestServer.use();
        // These are the values the logout test expects after logging out, so every test starts
        // logged out.
        Constants.LoginState = 0;
        Constants.LoginRole = -1;
        Constants.LoginedStudent = null;
        Constants.LoginedTeacher = null;
        // bitmapLogo is a static field on StudentHomeActivity, so it is cleared through
        // reflection; a bitmap left from one test would otherwise still be there in the next.
        Field logo = StudentHomeActivity.class.getDeclaredField("bitmapLogo");
        logo.setAccessible(true);
        logo.set(null, null);
        // Granted up front, so the screens' permission checks pass under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Logs in through the login screen (role button R.id.imv_student / imv_teacher); returns the screen it opens. */
    private String login(String phone, String password, int roleButton) {
        // Only imv_teacher selects the teacher login; any other id logs in as a student.
        return TestServer.logIn(phone, password, roleButton == R.id.imv_teacher).getComponent().getClassName();
    }

    private void loginStudent(String phone) {
        // Every student fixture used here has the password 123456.
        assertEquals(StudentHomeActivity.class.getName(), login(phone, "123456", R.id.imv_student));
    }

    private static Intent nextStarted(String what) {
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the queue, so an intent returned here is not
        // seen by a later call.
        TestServer.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, what);
        return next[0];
    }

    private static void waitToast(String text) {
        // Only the latest toast counts; a toast that was already replaced by a newer one never
        // matches.
        TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), "the toast " + text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String count(Activity a, int id) {
        // The counters are MyTextView wrappers, and their digits sit in the inner TextView.
        return ((MyTextView) a.findViewById(id)).getTextView().getText().toString();
    }

    private static BitmapDrawable picture(Activity a, int id) {
        // Returns null until a bitmap is set, so callers can use it as the test for an image
        // having loaded.
        Drawable shown = ((ImageView) a.findViewById(id)).getDrawable();
        return shown instanceof BitmapDrawable ? (BitmapDrawable) shown : null;
    }

    private static School school() {
        // Holds the data the server answers from, so tests compare the screen with it and check
        // what a request changed.
        return TestServer.server().school();
    }

    @Test
    public void homeShowsStudentSchoolCountsAndNextClass() {
        loginStudent("13800000001");
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        // Waits for counts, teacher name and both images before asserting, since they fill in
        // after setup returns.
        TestServer.waitFor(() -> !count(home, R.id.txt_mleftClasses).isEmpty() && !text(home, R.id.txt_teachername).isEmpty()
                && picture(home, R.id.imv_schoollogo) != null && picture(home, R.id.imv_userhead) != null, "the home data");
        assertEquals("陈小雨", text(home, R.id.txt_studentname));
        assertEquals("晨星音乐学校", text(home, R.id.txt_schoolName));
        // Computed at run time, because the result depends on today's date.
        LocalDateTime now = LocalDateTime.now();
        int thisMonth = 0;
        for (School.Course c : school().Courses) {
            // Counts courses whose first seat is student 1001 that have ended by now and started
            // on or after midnight of the 1st of this month. On the 15th at 10:00, a class on the
            // 3rd counts, one ending today at 11:00 does not yet, and one last month does not.
            if (c.Seats.get(0).StudentId == 1001 && !c.end.isAfter(now)
                    && !c.start.isBefore(now.toLocalDate().withDayOfMonth(1).atStartOfDay())) {
                thisMonth++;
            }
        }
        assertEquals(String.valueOf(thisMonth), count(home, R.id.mtxt_usedClassThisMonth));
        assertEquals("3", count(home, R.id.txt_musedClassAll));
        assertEquals("17", count(home, R.id.txt_mleftClasses));
        School.Course c = school().course(1);
        // trim drops any spacing around the date shown in the view.
        assertEquals(c.start.toLocalDate().toString(), text(home, R.id.txt_coursedate).trim());
        // %tR prints 24-hour hours and minutes, e.g. 09:00-10:00.
        assertEquals(String.format("%tR-%tR", c.start, c.end), text(home, R.id.txt_coursetime));
        assertEquals("张明", text(home, R.id.txt_teachername));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "userImagesHead.jpg").isFile());
    }

    @Test
    public void homeWithoutNextClassKeepsTheLayoutTexts() {
        // This student has lessons left but no next class.
        loginStudent("13800000004");
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.waitFor(() -> !count(home, R.id.txt_mleftClasses).isEmpty(), "the counts");
        // Gives remaining replies time to arrive, so the checks see the final texts and not a
        // state caught halfway.
        TestServer.settle();
        assertEquals("5", count(home, R.id.txt_mleftClasses));
        // With no next class, the date view shows the root_no_next_course string and the other two
        // views stay empty.
        assertEquals(home.getString(R.string.root_no_next_course), text(home, R.id.txt_coursedate));
        assertEquals("", text(home, R.id.txt_coursetime));
        assertEquals("", text(home, R.id.txt_teachername));
        assertFalse(home.isFinishing());
    }

    /** Taps start class on the home and returns the classroom intent it starts. */
    private Intent startClass() {
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.settle();
        // The click has to come after settle, or the home could still be loading its course.
        home.findViewById(R.id.btn_startclass).performClick();
        return nextStarted("the classroom to open");
    }

    /** The shared messaging client is logged in under rtmId: a message to that peer goes through. */
    private static void assertRtmLoggedInAs(String rtmId) {
        // Uses the application-wide client, the same one the home screen logged in.
        RtmClient rtm = AGApplication.the().getChatManager().getRtmClient();
        final String[] outcome = new String[1];
        // An empty message to the client's own id succeeds only if the client is logged in under
        // that id.
        rtm.sendMessageToPeer(rtmId, rtm.createMessage(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                outcome[0] = "sent";
            }

            @Override
            public void onFailure(ErrorInfo e) {
                outcome[0] = "failed " + e.getErrorCode();
            }
        });
        // The callback may come on another thread, so the result is polled for, not read at once.
        TestServer.waitFor(() -> outcome[0] != null, "the message");
        assertEquals("sent", outcome[0]);
    }

    @Test
    public void startClassOneToOneRegistersRtmAndOpensClassroom() {
        loginStudent("13800000001");
        Intent room = startClass();
        assertEquals(StudentOneForOneActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("room_id"));
        assertEquals("1001", room.getStringExtra("user_id"));
        assertEquals("white-room-1", room.getStringExtra("whiteUuid"));
        assertEquals("white-token-1", room.getStringExtra("whiteRoomToken"));
        assertEquals(1, ((CourseInfo) room.getSerializableExtra("courseInfo")).getId());
        String rtmId = room.getStringExtra("rtmId");
        // For a one-to-one course the student's message id is kept in the course's RtmIds under
        // key "0".
        assertEquals(rtmId, school().course(1).RtmIds.get("0"));
        assertRtmLoggedInAs(rtmId);
    }

    @Test
    public void startClassOneToManyRegistersTheSeat() {
        loginStudent("13800000002");
        Intent room = startClass();
        assertEquals(StudentOneForMultipleActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("2", room.getStringExtra("room_id"));
        assertEquals("1002", room.getStringExtra("user_id"));
        String rtmId = room.getStringExtra("rtmId");
        // For a one-to-many course the id is stored on the student's seat instead, and key "0"
        // stays empty.
        assertEquals(rtmId, school().course(2).Seats.get(0).RtmId);
        assertNull(school().course(2).RtmIds.get("0"));
        assertRtmLoggedInAs(rtmId);
    }

    @Test
    public void startClassRefusedBeforeTimeAndWithoutCourse() {
        // This student's next course has not yet begun, so the start is refused with the
        // not-yet-time toast.
        loginStudent("13800000005");
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.settle();
        home.findViewById(R.id.btn_startclass).performClick();
        waitToast("未到上课时间");

        // A student with no course gets a different toast from the same button.
        loginStudent("13800000004");
        home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.settle();
        home.findViewById(R.id.btn_startclass).performClick();
        waitToast("当前无课时~~");
        TestServer.settle();
        // Neither refusal opened a classroom.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void startClassFailuresCloseTheDialogAndSaySo() {
        loginStudent("13800000001");
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.settle();
        // Each row is an endpoint, the reply TestServer.answer gets for it, and the toast the
        // screen must then show; the null reply pairs with the network error toast.
        String[][] steps = {
                {"GetStudentCurrentCourseInfo", "{\"ResultCode\":1,\"Message\":\"没有该学生\",\"Data\":null}", "获取课堂信息出错"},
                {"GetStudentClassStartRoomNumber", null, "网络链接出错！"},
                {"GetStudentClassStartRoomNumber", "{\"ResultCode\":0,\"Message\":\"\",\"Data\":null}", "获取教室信息出错"}};
        for (String[] step : steps) {
            TestServer.answer(step[0], step[1]);
            home.findViewById(R.id.btn_startclass).performClick();
            waitToast(step[2]);
            // The progress dialog shown during start has to be closed on each failure path, not
            // left over the home.
            assertFalse(step[0], ShadowDialog.getLatestDialog().isShowing());
        }
        // A token reply that is not JSON: the classroom opens without the message channel, as when the request fails.
        TestServer.answer("GetRTMToken", "<html>502 Bad Gateway</html>");
        // Only the token reply is bad here, so the other steps succeed and the classroom still
        // opens.
        home.findViewById(R.id.btn_startclass).performClick();
        assertEquals(StudentOneForOneActivity.class.getName(), nextStarted("the classroom").getComponent().getClassName());
        // The toast is read directly, since the classroom intent has already been taken by then.
        assertEquals("初始化消息通道失败，铃声功能会受影响", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeWithoutLoggedInStudentOrStudentInfoDoesNotCrash() {
        loginStudent("13800000001");
        // The first home is built with no logged-in student; reaching the next line shows it did
        // not crash.
        Constants.LoginedStudent = null;
        Robolectric.buildActivity(StudentHomeActivity.class).setup();
        TestServer.settle();
        loginStudent("13800000001");
        // The home page reply has only a school name, so the student name must still come from the
        // login data.
        TestServer.answer("GetStudentHomePage", "{\"ResultCode\":0,\"Message\":\"\",\"Data\":{\"SchoolName\":\"晨星音乐学校\"}}");
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        TestServer.settle();
        // Shows the name from the login data, not an empty text.
        assertEquals("陈小雨", text(home, R.id.txt_studentname));
    }

    @Test
    public void profileShowsStudentAndLogoutClearsLogin() {
        loginStudent("13800000001");
        StudentInfoActivity info = Robolectric.buildActivity(StudentInfoActivity.class).setup().get();
        assertEquals("13800000001", text(info, R.id.txt_phonenumber));
        assertEquals("晨星音乐学校", text(info, R.id.txt_schoolname));
        assertEquals("学生", text(info, R.id.txt_role));
        assertEquals("陈小雨", text(info, R.id.txt_realname));

        info.findViewById(R.id.btn_logout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Logout happens only after the dialog's positive button is pressed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent login = nextStarted("the login screen");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // back from the login screen cannot return to this profile or the home under it
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals(0, Constants.LoginState);
        assertEquals(-1, Constants.LoginRole);
        assertNull(Constants.LoginedStudent);
        // The stored login in the mifanmusic preferences is removed entirely, not just marked
        // logged out.
        assertTrue(info.getSharedPreferences("mifanmusic", 0).getAll().isEmpty());
    }

    @Test
    public void avatarIsCompressedUploadedAndShownOnHome() throws Exception {
        loginStudent("13800000001");
        File jpeg = tmp.newFile("pick.jpg");
        // A 40 by 30 image, so the width seen on the home later proves the new picture is shown
        // and not the old one.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        StudentInfoActivity info = Robolectric.buildActivity(StudentInfoActivity.class).setup().get();
        info.findViewById(R.id.txt_head).performClick();
        // The head text opens an image picker with request code 6, and the result is delivered
        // back under that code.
        assertEquals(6, shadowOf(info).getNextStartedActivityForResult().requestCode);
        // The picker's result: a select_result list holding one file path.
        Intent picked = new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(jpeg.getPath())));
        shadowOf(info).receiveResult(shadowOf(info).peekNextStartedActivity(), Activity.RESULT_OK, picked);
        waitToast("上传头像成功");
        String url = Constants.LoginedStudent.getHead_Image_Url();
        // The stored URL ends in .jpeg though a .jpg was picked, as the image is compressed before
        // upload; it also must match the file name the server saved.
        assertTrue(url, url.endsWith(".jpeg") && url.endsWith(school().student(1001).Head_Image));

        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        // The old head may show first, so the wait is for the width of the new one.
        TestServer.waitFor(() -> picture(home, R.id.imv_userhead) != null
                && picture(home, R.id.imv_userhead).getBitmap().getWidth() == 40, "the new head image");
    }

    @Test
    public void passwordChangeChecksFieldsAndNewPasswordLogsIn() {
        loginStudent("13800000001");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // These checks run before any request, so their toasts are read at once without waiting.
        reset.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.txt_oldpassword)).setText("123456");
        ((EditText) reset.findViewById(R.id.txt_newpassword)).setText("654321");
        reset.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请确认新密码", ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.txt_confirmpassword)).setText("654322");
        reset.findViewById(R.id.btn_confirm).performClick();
        // The toast text is checked exactly as the screen shows it.
        assertEquals("请密码与旧密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.txt_confirmpassword)).setText("654321");
        ((EditText) reset.findViewById(R.id.txt_oldpassword)).setText("111111");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitToast("旧密码错误");
        // A wrong old password leaves the stored hash unchanged.
        assertEquals(MD5Utils.encode("123456"), school().student(1001).Password);
        ((EditText) reset.findViewById(R.id.txt_oldpassword)).setText("123456");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitToast("更新密码成功");
        assertEquals(MD5Utils.encode("654321"), school().student(1001).Password);
        // Logging in again with the new password proves the change reached the server.
        assertEquals(StudentHomeActivity.class.getName(), login("13800000001", "654321", R.id.imv_student));
    }

    @Test
    public void realNameChangeIsShownOnHome() {
        loginStudent("13800000001");
        ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class).setup();
        // The home is stopped instead of destroyed, so restarting it below checks that it shows
        // the new name on return.
        home.pause().stop();
        UpdateRealNameActivity update = Robolectric.buildActivity(UpdateRealNameActivity.class).setup().get();
        EditText name = update.findViewById(R.id.et_realname);
        assertEquals("陈小雨", name.getText().toString());
        name.setText("");
        update.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        name.setText("陈雨");
        update.findViewById(R.id.btn_confirm).performClick();
        waitToast("更新姓名成功");
        // A successful update closes the screen.
        assertTrue(update.isFinishing());
        assertEquals("陈雨", school().student(1001).Real_Name);
        home.restart().start().resume();
        assertEquals("陈雨", text(home.get(), R.id.txt_studentname));
    }

    @Test
    public void teacherChangesPasswordAndNameOnTheTeacherEndpoint() {
        // The same screens serve teachers; here the changes must reach teacher 501.
        assertEquals(TeacherHomeActivity.class.getName(), login("13900000001", "123456", R.id.imv_teacher));
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.txt_oldpassword)).setText("123456");
        ((EditText) reset.findViewById(R.id.txt_newpassword)).setText("654321");
        ((EditText) reset.findViewById(R.id.txt_confirmpassword)).setText("654321");
        reset.findViewById(R.id.btn_confirm).performClick();
        waitToast("更新密码成功");
        assertEquals(MD5Utils.encode("654321"), school().teacher(501).Password);

        UpdateRealNameActivity update = Robolectric.buildActivity(UpdateRealNameActivity.class).setup().get();
        EditText name = update.findViewById(R.id.et_realname);
        assertEquals("张明", name.getText().toString());
        name.setText("张明明");
        update.findViewById(R.id.btn_confirm).performClick();
        waitToast("更新姓名成功");
        assertEquals("张明明", school().teacher(501).Real_Name);
        // The student with the same old name stays unchanged, so the teacher's record was the one
        // updated.
        assertEquals("陈小雨", school().student(1001).Real_Name);
    }
}
