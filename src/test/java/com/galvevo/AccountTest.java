/*
 * Robolectric tests that drive the account screens through their widgets against the StubServer in
 * server. They then check the server's user records and token table and the preferences saved by
 * PreferencesService. Each test starts from startApp, from login() or from a home screen for a
 * named account, and next moves on to the screen the last step started. click idles the main
 * looper so posted work runs at once, and replies that come later are awaited with waitFor. Dialog
 * messages and toasts are read through the shadows of the latest dialog and toast.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.activity.AuthenticationActivity;
import com.galvevo.activity.AuthenticationT_Activity;
import com.galvevo.activity.ClipImageActivity;
import com.galvevo.activity.FindPwActivity;
import com.galvevo.activity.GuideActivity;
import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PersonalActivity;
import com.galvevo.activity.ResetNicActivity;
import com.galvevo.activity.ResetPWActivity;
import com.galvevo.activity.UserDataActivity;
import com.galvevo.service.PreferencesService;
import com.galvevo.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Start, guide, log-in, binding, passwords, personal and user data pages. */
public class AccountTest extends AppTestBase {

    /**
     * A saved session whose token the server no longer knows is dropped at start: the app lands on
     * log-in with an empty saved token.
     */
    @Test
    public void anEndedOrUnboundSessionIsClearedAtStartAndLoginOpens() {
        session("student01");
        server.tokens.clear();
        next(startApp(), LoginActivity.class);
        assertEquals("", prefs().get("token"));
        // The same happens for student03, an account that logging in sends to binding rather than
        // home.
        session("student03");
        next(startApp(), LoginActivity.class);
        assertEquals("", prefs().get("token"));
    }

    @Test
    public void anEndedSessionSendsAccountScreensBackToLogin() {
        HomeActivity home = home("student01");
        click(home, R.id.ll_rb4);
        click(home, R.id.civ_userIco);
        PersonalActivity personal = next(home, PersonalActivity.class);
        // The tokens are cleared after the personal page opened, so the nickname change must end
        // on log-in and leave the stored name unchanged.
        server.tokens.clear();
        click(personal, R.id.ll_replaceNicName);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_nickName)).setText("明明");
        click(d.findViewById(R.id.btn_positive));
        next(personal, LoginActivity.class);
        assertEquals("小明", server.user("student01").nickName);

        home = home("student01");
        // The user data screen opens with a dead token, goes on to log-in by itself and empties
        // the saved token.
        server.tokens.clear();
        click(home, R.id.ll_rb4);
        click(home, R.id.ll_education);
        next(next(home, UserDataActivity.class), LoginActivity.class);
        assertEquals("", prefs().get("token"));
    }

    @Test
    public void guidePagesLeadToLogin() {
        GuideActivity guide = next(startApp(), GuideActivity.class);
        View enter = guide.findViewById(R.id.btn_enter);
        // The enter button shows only after moving to the second page; idle lets the page change
        // settle before the click.
        assertFalse(enter.isShown());
        ((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(1);
        idle();
        click(enter);
        next(guide, LoginActivity.class);
    }

    @Test
    public void studentAndTeacherLogInAfterWrongLengthsAreRefused() {
        LoginActivity login = login();
        // An account name of the wrong length and a five-character password are both refused with
        // toasts read right after the click.
        logIn(login, false, "stu01", "123456");
        assertEquals("请检查账号输入是否正确", ShadowToast.getTextOfLatestToast());
        logIn(login, false, "student01", "12345");
        assertEquals("密码长度为6到18位的英文和数字组合", ShadowToast.getTextOfLatestToast());
        logIn(login, false, "student01", "123456");
        next(login, HomeActivity.class);
        // The saved token maps to the student's id 1001 in the server's token table.
        assertEquals("1001", server.tokens.get(prefs().get("token")));

        // Empty values clear the saved session, so log-in opens again for the teacher, whose saved
        // type is 2.
        new PreferencesService(app()).save("", "", "", "", "", "");
        login = login();
        logIn(login, true, "teacher01", "123456");
        next(login, HomeActivity.class);
        assertEquals("2001", server.tokens.get(prefs().get("token")));
        assertEquals("2", prefs().get("type"));
    }

    @Test
    public void loginRefusalsShowTheServerMessageAndLeaveTheButtonOn() {
        LoginActivity login = login();
        // A teacher account under the student option and a wrong password are both refused in a
        // server dialog; afterwards the log-in button is enabled and no token is saved.
        logIn(login, false, "teacher01", "123456");
        waitFor(() -> message("请以教师身份登录"));
        logIn(login, true, "teacher01", "654321");
        waitFor(() -> message("用户名或密码错误"));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("", prefs().get("token"));
    }

    @Test
    public void studentBindsWithWheelsAndPhoneCode() {
        LoginActivity login = login();
        logIn(login, false, "student03", "123456");
        AuthenticationActivity auth = next(login, AuthenticationActivity.class);
        assertEquals("第一中学", text(auth, R.id.tv_schoolName));
        type(auth, R.id.et_nicName, "张三");
        type(auth, R.id.et_nicName2, "小张");
        click(auth, R.id.flgm_openSelectGrade);
        Dialog wheels = ShadowDialog.getLatestDialog();
        // Rows 2, 2 and 4 of the grade, type and class wheels give the labels compared below.
        spin(wheels.findViewById(R.id.wv_grade), 2);
        spin(wheels.findViewById(R.id.wv_type), 2);
        spin(wheels.findViewById(R.id.wv_class), 4);
        click(wheels.findViewById(R.id.tv_sure));
        assertEquals("高三理科5班", text(auth, R.id.tv_gradeF) + text(auth, R.id.tv_gradeType) + text(auth, R.id.tv_classNameF));

        // A seven-digit phone is refused with a dialog.
        type(auth, R.id.et_phone, "1380000");
        click(auth, R.id.btn_getCode);
        assertTrue(message("请输入手机号"));
        type(auth, R.id.et_phone, "13800000003");
        click(auth, R.id.btn_getCode);
        waitFor(() -> message("验证码已发送"));
        // After a code is sent the button is disabled, and it is enabled again once 30 seconds of
        // main-looper time have passed.
        assertFalse(auth.findViewById(R.id.btn_getCode).isEnabled());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(auth.findViewById(R.id.btn_getCode).isEnabled());
        // The code is read from the stub server for the number just used.
        type(auth, R.id.et_idCode, server.code("13800000003"));
        click(auth, R.id.btn_commitNew);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive));
        next(auth, HomeActivity.class);

        StubServer.User u = server.user("student03");
        assertTrue(u.bound);
        // The second name typed becomes the stored nickname, and the bound student's saved type is
        // 3.
        assertEquals("高三 理5班 13800000003 小张", u.gradea + " " + u.classa + " " + u.phone + " " + u.nickName);
        assertEquals("3", prefs().get("type"));
    }

    @Test
    public void teacherBindsWithClassesAddedAndRemoved() {
        LoginActivity login = login();
        logIn(login, true, "teacher02", "123456");
        AuthenticationT_Activity auth = next(login, AuthenticationT_Activity.class);
        assertEquals("张老师", text(auth, R.id.tv_teacherName));
        // A code alone is not enough: a teacher needs at least one class.
        type(auth, R.id.et_idCode, "1234");
        click(auth, R.id.btn_commitNew);
        assertEquals("请选择至少一个任教班级", ShadowToast.getTextOfLatestToast());

        click(auth, R.id.btn_addClass);
        // The first add takes the wheels as they open; adding the same class again is refused with
        // a toast.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        click(auth, R.id.btn_addClass);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        assertEquals("该班级已经添加过了", ShadowToast.getTextOfLatestToast());
        click(auth, R.id.btn_addClass);
        Dialog wheels = ShadowDialog.getLatestDialog();
        spin(wheels.findViewById(R.id.wv_grade), 2);
        spin(wheels.findViewById(R.id.wv_type), 2);
        spin(wheels.findViewById(R.id.wv_class), 4);
        click(wheels.findViewById(R.id.tv_sure));
        ListView list = auth.findViewById(R.id.lv_select_class);
        assertEquals(2, list.getAdapter().getCount());
        // Deleting the first row removes the class added first: the JSON below keeps only the one
        // picked on the wheels.
        click(list.getChildAt(0).findViewById(R.id.iv_deleteClass));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive));
        assertEquals(1, list.getAdapter().getCount());

        type(auth, R.id.et_phone, "13900000002");
        click(auth, R.id.btn_getCode);
        waitFor(() -> message("验证码已发送"));
        type(auth, R.id.et_idCode, server.code("13900000002"));
        click(auth, R.id.btn_commitNew);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive));
        next(auth, HomeActivity.class);
        StubServer.User u = server.user("teacher02");
        assertTrue(u.bound);
        assertEquals("[{\"banji\":\"理5班\",\"nianji\":\"高三\"}]", u.classa);
        assertEquals("2", prefs().get("type"));
    }

    @Test
    public void findPasswordThenLogInWithTheNewOne() {
        LoginActivity login = login();
        resetPassword(login, "13800000002");

        // After the reset the old password is refused and abc123 logs in.
        logIn(login, false, "student02", "123456");
        waitFor(() -> message("用户名或密码错误"));
        logIn(login, false, "student02", "abc123");
        next(login, HomeActivity.class);
    }

    @Test
    public void findPasswordChecksPhoneAndCode() {
        LoginActivity login = login();
        click(login, R.id.btn_lostPw);
        FindPwActivity find = next(login, FindPwActivity.class);
        // A ten-digit phone is refused by a toast, and an unbound one by the server's toast.
        type(find, R.id.et_phoneL, "1380000000");
        click(find, R.id.btn_getCodeL);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(find, R.id.et_phoneL, "13800000009");
        click(find, R.id.btn_getCodeL);
        waitFor(() -> "该手机号未绑定账号".equals(ShadowToast.getTextOfLatestToast()));
        type(find, R.id.et_newPwL, "abc123");
        // Submitting before any code was sent is refused; the 0000 stays in the code field for the
        // last step.
        type(find, R.id.et_idCodeL, "0000");
        click(find, R.id.btn_commitPwL);
        assertEquals("请完成手机验证", ShadowToast.getTextOfLatestToast());

        type(find, R.id.et_phoneL, "13800000002");
        // Sixty seconds of looper time let any code countdown run out, so the button is enabled
        // again for click.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        click(find, R.id.btn_getCodeL);
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Changing the phone after the code was sent is refused as a different number.
        type(find, R.id.et_phoneL, "13800000001");
        click(find, R.id.btn_commitPwL);
        assertEquals("电话号码不正确", ShadowToast.getTextOfLatestToast());
        type(find, R.id.et_phoneL, "13800000002");
        // With the old 0000 still in the code field, the code is refused once the reply comes; the
        // screen stays open and the password is unchanged.
        click(find, R.id.btn_commitPwL);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(find.isFinishing());
        assertEquals("123456", server.user("student02").password);
    }

    @Test
    public void aSpaceAfterThePhoneNumberIsLeftOut() {
        LoginActivity login = login();
        // The trailing space is dropped, so the reset works, and binding can also ask for a code
        // with a padded number.
        resetPassword(login, "13800000002 ");
        assertEquals("abc123", server.user("student02").password);

        logIn(login, false, "student03", "123456");
        AuthenticationActivity auth = next(login, AuthenticationActivity.class);
        type(auth, R.id.et_phone, "13800000003 ");
        click(auth, R.id.btn_getCode);
        waitFor(() -> message("验证码已发送"));
    }

    @Test
    public void changePasswordFromMineTabThenOnlyTheNewOneLogsIn() throws InterruptedException {
        HomeActivity home = home("student01");
        click(home, R.id.ll_rb4);
        click(home, R.id.ll_resetPw);
        ResetPWActivity reset = next(home, ResetPWActivity.class);
        type(reset, R.id.et_oldPw, "123456");
        type(reset, R.id.et_newPw, "654321");
        type(reset, R.id.et_newPwA, "654320");
        // Unequal new passwords are refused by a toast.
        click(reset, R.id.btn_commitPW);
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.et_newPwA, "654321");
        // Uses performClick rather than click, whose full idle would run everything at once. The
        // loop below runs the main looper one task at a time and sleeps 10 ms while it is empty,
        // so background replies can post. It stops once a started screen with a component appears
        // or 60 seconds pass.
        reset.findViewById(R.id.btn_commitPW).performClick();
        // log-in comes up as soon as it is started, before the log-out's answer, as on a phone, however slow this machine
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        Intent started;
        while (((started = shadowOf(reset).getNextStartedActivity()) == null || started.getComponent() == null) // permission requests aside
                && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        // That first log-in screen is launched and must close by itself; the log-in screen started
        // from the reset screen is the one used afterwards.
        LoginActivity first = launch(started);
        // destroy "0" closes every screen and opens log-in again
        waitFor(first::isFinishing);
        LoginActivity login = next(reset, LoginActivity.class);
        // The log-out emptied the server's token table and the saved token.
        assertTrue(server.tokens.isEmpty());
        assertEquals("", prefs().get("token"));

        // Only 654321 logs in now.
        logIn(login, false, "student01", "123456");
        waitFor(() -> message("用户名或密码错误"));
        logIn(login, false, "student01", "654321");
        next(login, HomeActivity.class);
    }

    @Test
    public void changePasswordWithAWrongOldOneIsRefused() {
        HomeActivity home = home("student01");
        click(home, R.id.ll_rb4);
        click(home, R.id.ll_resetPw);
        ResetPWActivity reset = next(home, ResetPWActivity.class);
        // A wrong old password closes the screen with a toast and leaves the stored password
        // unchanged.
        type(reset, R.id.et_oldPw, "000000");
        type(reset, R.id.et_newPw, "654321");
        type(reset, R.id.et_newPwA, "654321");
        click(reset, R.id.btn_commitPW);
        waitFor(reset::isFinishing);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", server.user("student01").password);
    }

    @Test
    public void personalPageChangesNicknameAndHeadImageThenLogsOut() throws Exception {
        HomeActivity home = home("student01");
        click(home, R.id.ll_rb4);
        click(home, R.id.civ_userIco);
        PersonalActivity personal = next(home, PersonalActivity.class);
        assertTrue(texts(personal).contains("小明"));

        click(personal, R.id.ll_replaceNicName);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_nickName)).setText("小 明");
        // A nickname with a space is refused; 明明 is then stored and shown.
        click(d.findViewById(R.id.btn_positive));
        assertEquals("输入不符合规则", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_nickName)).setText("明明");
        click(d.findViewById(R.id.btn_positive));
        waitFor(() -> "明明".equals(server.user("student01").nickName) && "明明".equals(text(personal, R.id.tv_setNicName)));

        // With storage granted, the head-image picker opens without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(personal, R.id.ll_replaceHeadPic);
        click(popup().findViewById(R.id.btn_photo));
        Intent pick = outside(personal);
        // A 40 x 30 gallery picture comes back as a 30 x 30 head image, the shorter side.
        File picture = picture(new File(app().getCacheDir(), "gallery.png"), 40, 30);
        shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        clip(personal, 30);
        String first = server.user("student01").photo;

        click(personal, R.id.ll_replaceHeadPic);
        click(popup().findViewById(R.id.btn_camera));
        Intent camera = outside(personal);
        // The test writes a 20 x 50 picture under external storage's image folder, named after the
        // URI's last segment. The result carries no data, so the screen must read that file.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(Environment.getExternalStorageDirectory(), "image/" + out.getLastPathSegment()), 20, 50);
        shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
        clip(personal, 20);
        // The second upload stored a different photo.
        assertFalse(first.equals(server.user("student01").photo));

        click(personal, R.id.btn_quit_login);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive));
        // Quitting ends on log-in, and a fresh start also goes to log-in, so no session survives.
        next(personal, LoginActivity.class);
        next(startApp(), LoginActivity.class);
    }

    @Test
    public void aPhotoTakenWhileTheSystemRecreatedTheProfileIsStillCroppedAndUploaded() throws Exception {
        home("student01");
        ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class).setup();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(personal.get(), R.id.ll_replaceHeadPic);
        click(popup().findViewById(R.id.btn_camera));
        Intent camera = outside(personal.get());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(Environment.getExternalStorageDirectory(), "image/" + out.getLastPathSegment()), 20, 50);
        // The profile is recreated between starting the camera and receiving its result; the new
        // instance must still take the photo on to the crop step.
        personal.recreate();
        assertFalse(personal.get().isFinishing());
        shadowOf(personal.get()).receiveResult(camera, Activity.RESULT_OK, null);
        clip(personal.get(), 20);
    }

    @Test
    public void nicknameScreenReturnsTheNewName() {
        home("student01");
        ResetNicActivity nic = launch(new Intent(app(), ResetNicActivity.class));
        // The screen opens with the current nickname; a one-character name is refused.
        assertEquals("小明", text(nic, R.id.et_newNicName));
        type(nic, R.id.et_newNicName, "我");
        click(nic, R.id.btn_commitNew);
        assertEquals("输入不符合规则", ShadowToast.getTextOfLatestToast());
        type(nic, R.id.et_newNicName, "小明同学");
        click(nic, R.id.btn_commitNew);
        waitFor(nic::isFinishing);
        // Accepting finishes with RESULT_OK and the new name in the nicNameNew extra, and the
        // server stores it.
        assertEquals(Activity.RESULT_OK, shadowOf(nic).getResultCode());
        assertEquals("小明同学", shadowOf(nic).getResultIntent().getStringExtra("nicNameNew"));
        assertEquals("小明同学", server.user("student01").nickName);
    }

    @Test
    public void userDataPageShowsTheProfile() {
        HomeActivity home = home("student01");
        click(home, R.id.ll_rb4);
        click(home, R.id.ll_education);
        UserDataActivity data = next(home, UserDataActivity.class);
        String shown = texts(data);
        // Every profile value must appear somewhere in the page's text; a failure prints the whole
        // text.
        for (String s : new String[]{"李明", "liming@example.com", "第一中学", "13800000001", "高三", "文3班"}) {
            assertTrue(shown, shown.contains(s));
        }
    }

    private static LoginActivity login() {
        // Marking the app as already opened skips the guide, so the start goes to log-in.
        app().getSharedPreferences("com.muco.firstTime", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        return next(startApp(), LoginActivity.class);
    }

    /** Sets student02's password to abc123 on the find-password screen, the phone typed as given. */
    private static void resetPassword(LoginActivity login, String phone) {
        click(login, R.id.btn_lostPw);
        FindPwActivity find = next(login, FindPwActivity.class);
        type(find, R.id.et_phoneL, phone);
        click(find, R.id.btn_getCodeL);
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The code is looked up for the bare number, whatever spacing was typed.
        type(find, R.id.et_idCodeL, server.code("13800000002"));
        type(find, R.id.et_newPwL, "abc123");
        click(find, R.id.btn_commitPwL);
        waitFor(find::isFinishing);
    }

    private static void logIn(LoginActivity login, boolean teacher, String name, String password) {
        // Picks the role first, since the same account is refused under the wrong role.
        click(login, teacher ? R.id.rb_teacher : R.id.rb_student);
        type(login, R.id.et_userName, name);
        type(login, R.id.et_userPassword, password);
        click(login, R.id.btn_login);
    }

    /** Crops the picked picture in ClipImageActivity and hands it back; the upload then stores it. */
    private static void clip(PersonalActivity personal, int side) {
        String before = server.user("student01").photo;
        // Peeking leaves the crop request queued for next, while its intent is kept to hand the
        // crop result back.
        ShadowActivity.IntentForResult started = shadowOf(personal).peekNextStartedActivityForResult();
        ClipImageActivity clip = next(personal, ClipImageActivity.class);
        click(clip, R.id.btn_keep);
        shadowOf(personal).receiveResult(started.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        // Waits for the app's user data photo to change, which shows the upload reply arrived,
        // then checks it matches the server and that the head image is side x side.
        waitFor(() -> !before.equals(app().getUserData().get("photo")));
        assertEquals(server.user("student01").photo, app().getUserData().get("photo"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) personal.findViewById(R.id.civ_head)).getDrawable()).getBitmap();
        assertEquals(side + "x" + side, shown.getWidth() + "x" + shown.getHeight());
    }

    /** What the screen asked of another app (gallery, camera). */
    private static Intent outside(Activity a) {
        // Drops the first started intent and returns the one started for a result, which is the
        // gallery or camera request.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static File picture(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank ARGB PNG of the given size is enough, since only the dimensions are checked.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** Scrolls a wheel to the row and lets it settle, as a flick does. */
    private static void spin(View wheel, int index) {
        // 40 dp matches WheelView's row height, so the scroll lands exactly on the row; for
        // example, at density 2 index 2 scrolls to 160.
        wheel.scrollTo(0, index * (int) (40 * wheel.getResources().getDisplayMetrics().density));
        // The lifted finger starts the wheel's 50 ms scroll polling; 500 ms of looper time lets it
        // see the scroll stopped, snap and report the row.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static boolean message(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns false when no alert dialog exists or the latest one is not showing, so waitFor
        // can poll it.
        return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    private static Map<String, String> prefs() {
        // Read again on each call, so it reflects what the app saved most recently.
        return new PreferencesService(app()).getPreferences();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        // Fails on hidden or disabled views, which performClick alone would still click.
        assertTrue("not shown or not enabled: " + v, v.isShown() && v.isEnabled());
        v.performClick();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks due now without moving the clock; delayed work such as
        // countdowns needs idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
