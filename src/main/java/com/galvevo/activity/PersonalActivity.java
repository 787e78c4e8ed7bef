/*
 * Shows the signed-in user's profile screen, filling the avatar, nickname and account name from
 * the application's user map, and lets the user change the nickname, view or replace the avatar,
 * and sign out. Avatar replacement runs as a chain: a bottom popup picks camera or gallery, a
 * storage permission is checked or requested, the chosen image goes to ClipImageActivity, and the
 * cropped file comes back to onActivityResult, which shows it and posts it to the server.
 * Nickname, avatar and sign-out each post the stored token to a server endpoint and read a JSON
 * reply whose status decides whether ManageUtil.reLogin runs. The camera output path lives in the
 * static path_about_photo and is kept in the saved state so a recreated screen can still finish a
 * capture. When the screen is destroyed, the login preferences are written back.
 */
package com.galvevo.activity;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.BitmapUtils;
import com.galvevo.util.FileUtil;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.CircleImageView;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PersonalActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Preference store; every request reads the token from it, and resultData rewrites it on
     * destroy.
     */
    private PreferencesService mService;
    /**
     * The large-avatar dialog, kept in a field so its tap handler can dismiss it.
     */
    private Dialog dialog;
    /**
     * Map returned by App.getUserData; successful nickname and photo changes are put into it, and
     * setImageHead and openBigPic read the photo URL from it.
     */
    private Map<String, String> userMap;
    private CircleImageView civ_head;
    private EmojiconTextView tv_setNicName;
    /**
     * Static, so it outlives a single instance; holds the absolute path the camera writes to, set
     * in gotoCamera and restored from saved state.
     */
    private static String path_about_photo = "";
    /**
     * Token read once in onCreate; requests read it again from preferences, while resultData saves
     * this copy back.
     */
    private String token;
    /**
     * Crop type passed to ClipImageActivity as the "type" extra; it stays 0 unless setType is
     * called.
     */
    private int type;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell which step of
     * the avatar flow answered.
     */
    private final int REQUEST_CAPTURE = 100;
    private final int REQUEST_PICK = 101;
    private final int REQUEST_CROP_PHOTO = 102;
    private final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 103;
    private final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 104;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated with a saved photo path that exists on disk, the path is also set as this
        // screen's result. The screen stays, so the camera's result still reaches
        // onActivityResult, which crops and uploads the photo at the restored path.
        if (savedInstanceState != null) {
            // Restores the camera path written by onSaveInstanceState, so a capture started before
            // recreation can still be cropped.
            path_about_photo = savedInstanceState.getString("my_photo");
            File mFile = new File(path_about_photo);
            if (!mFile.exists()) {
                ToastUtil.showLong(getApplicationContext(), "正在重新启动..");
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("my_photo", path_about_photo);
                setResult(RESULT_OK, resultIntent);
                ToastUtil.showLong(getApplicationContext(), "图片保存路径：" + path_about_photo);
            }
        }
        setContentView(R.layout.activity_personal);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When App.flag is -1, the screen is passed to ManageUtil.protectApp before any user data
        // is read.
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        App app = (App) getApplicationContext();
        // Read before initViews, which fills the labels and avatar from this map.
        userMap = app.getUserData();
        mService = new PreferencesService(this);
        token = (String) mService.getPreferences().get("token");
        initViews();
    }

    /**
     * 防当手机内存小时，系统回收Activity后数据丢失。
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera path; onCreate reads it back under the same "my_photo" key.
        outState.putString("my_photo", path_about_photo);
    }

    /**
     * 初始化各控件
     */
    private void initViews() {
        civ_head = findViewById(R.id.civ_head);
        TextView tv_setAccount = findViewById(R.id.tv_setUserName);
        tv_setNicName = findViewById(R.id.tv_setNicName);
        RelativeLayout iv_return = findViewById(R.id.iv_returnPersonal);
        LinearLayout ll_replaceHead = findViewById(R.id.ll_replaceHeadPic);
        LinearLayout ll_replaceNicName = findViewById(R.id.ll_replaceNicName);
        Button btn_quite = findViewById(R.id.btn_quit_login);
        iv_return.setOnClickListener(this);
        ll_replaceHead.setOnClickListener(this);
        ll_replaceNicName.setOnClickListener(this);
        civ_head.setOnClickListener(this);
        btn_quite.setOnClickListener(this);
        try {
            // An empty nickname falls back to the username, and an empty username falls back to
            // the name. A missing entry makes equals throw; the catch then skips any label not yet
            // set, and setImageHead still runs.
            tv_setNicName.setText(userMap.get("nickName").equals("") ? userMap.get("username") : userMap.get("nickName"));
            tv_setAccount.setText(userMap.get("username").equals("") ? userMap.get("name") : userMap.get("username"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setImageHead();
    }

    /**
     * 设置头像
     */
    private void setImageHead() {
        String imagePath = userMap.get("photo");
        // A missing or empty photo URL shows the app logo; otherwise the bitmap arrives later
        // through the callback and replaces the current image.
        if (imagePath == null || imagePath.equals("")) {
            civ_head.setImageResource(R.mipmap.logo);
        } else {
            BitmapUtils.loadBitmap(this, imagePath, 100, 100, bitmap -> {
                civ_head.setImageBitmap(bitmap);
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable view registered in initViews maps to one action: the head image opens the
        // preview, while the head row opens the replace-avatar popup.
        switch (v.getId()) {
            case R.id.iv_returnPersonal:
                finish();
                break;

            case R.id.ll_replaceHeadPic:
                showSelectWays();
                break;

            case R.id.ll_replaceNicName:
                showAlertDialog("请输入新的昵称");
                break;

            case R.id.civ_head:
                openBigPic();
                break;

            case R.id.btn_quit_login:
                try {
                    // requestQuite only builds and shows a confirmation dialog; the network call
                    // happens when its positive button is pressed.
                    requestQuite();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    public void requestQuite() throws Exception {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(this, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        bt_positive.setText("退出");
        tv_title.setText("是否退出当前登录状态？");
        tv_title.setTextColor(Color.parseColor("#a0000000"));
        // Confirming starts the sign-out request and closes the dialog without waiting for the
        // reply.
        bt_positive.setOnClickListener(v -> {
            requestQuitLogin();
            alertDialog.dismiss();
        });
        bt_negative.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    private void requestQuitLogin() {
        RequestParams params = new RequestParams("https://api.server.example/app/destroy");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String messages;
                    if (response.has("message")) {
                        messages = response.getString("message");
                    } else {
                        messages = "请求失败..";
                    }
                    String status;
                    if (response.has("status")) {
                        status = response.getString("status");
                    } else {
                        status = "";
                    }
                    // Status "99" goes straight to re-login with no toast. Status "0" first shows
                    // the server message and then re-logins. Any other status, including a missing
                    // one, only shows the message, which defaults to a request-failed text when
                    // absent.
                    if (status.equals("99")) {
                        ManageUtil.reLogin(PersonalActivity.this);
                    } else {
                        ToastUtil.show(PersonalActivity.this, messages);
                        if (status.equals("0")) {
                            ManageUtil.reLogin(PersonalActivity.this);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any transport failure shows the no-network string, and the user stays on this
                // screen.
                ToastUtil.show(PersonalActivity.this, R.string.not_net);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * 显示修改昵称对话框
     *
     */
    public void showAlertDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(this, R.layout.dialog_show_nickname, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        EmojiconEditText et_nickName = view.findViewById(R.id.et_nickName);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);

        tv_title.setText(title);
        bt_positive.setOnClickListener(v -> {
            String name = et_nickName.getText().toString();
            // Accepts 2 to 8 characters with no space: "ab" passes, while "a", "a b" and a
            // 9-character name fail. Only accepted input closes the dialog and is sent.
            if (!(name.length() < 2 || et_nickName.length() > 8 || name.contains(" "))) {
                upNickNameToserver(name);
                alertDialog.dismiss();
            } else {
                ToastUtil.show(this, "输入不符合规则");
            }
        });
        bt_negative.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * 上传昵称
     */
    private void upNickNameToserver(String name) {
        // The loading animation started here is stopped in onFinished whatever the outcome, and
        // also in the error, cancel and other-status branches.
        Anim.startAnim(this);
        RequestParams params = new RequestParams("https://api.server.example/app/nickName");
        params.addBodyParameter("nickName", name);
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String status;
                    if (object.has("status")) {
                        status = object.getString("status");
                    } else {
                        status = "";
                    }
                    String message;
                    if (object.has("message")) {
                        message = object.getString("message");
                    } else {
                        message = "上传失败";
                    }
                    // "99" triggers re-login; "0" stores the new name in userMap and in the label
                    // and shows the message; any other status only shows the message.
                    if (status.equals("99")) {
                        ManageUtil.reLogin(PersonalActivity.this);
                    } else if (status.equals("0")) {
                        userMap.remove("nickName");
                        userMap.put("nickName", name);
                        tv_setNicName.setText(name);
                        ToastUtil.show(PersonalActivity.this, message);
                    } else {
                        ToastUtil.show(PersonalActivity.this, message);
                        Anim.stopAnim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Anim.stopAnim();
                ToastUtil.show(PersonalActivity.this, "上传失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Anim.stopAnim();
            }

            @Override
            public void onFinished() {
                Anim.stopAnim();
            }
        });
    }

    /**
     * 打开查看大图dialog
     */
    private void openBigPic() {
        // The animation stops when the bitmap callback fires or when the preview is tapped.
        Anim.startAnim(this);
        dialog = new Dialog(this, R.style.activity_translucent);
        View view = View.inflate(this, R.layout.dialog_show_big_image, null);
        final ImageView ivHead = view.findViewById(R.id.iv_bigHeadPic);
        String imagePath = userMap.get("photo");
        if (imagePath != null && !imagePath.equals("")) {
            BitmapUtils.loadBitmap(this, imagePath, 100, 100, bitmap -> {
                ivHead.setImageBitmap(bitmap);
                Anim.stopAnim();
            });
        } else {
            ivHead.setImageResource(R.mipmap.logo);
        }
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        LayoutParams layoutParams = dialogWindow.getAttributes();
        // Anchors the preview at the top centre and moves it down by 300 pixels through
        // layoutParams.y.
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER);
        layoutParams.y = 300;
        dialogWindow.setAttributes(layoutParams);
        dialog.show();
        view.setOnClickListener(v -> {
            Anim.stopAnim();
            dialog.dismiss();
        });
        // A long press offers to save whatever bitmap the preview currently shows; the cast
        // expects the preview to hold a BitmapDrawable.
        view.setOnLongClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PersonalActivity.this);
            // Item 0 saves through OtherUtils.saveImageToGallery, and item 1 just closes the list.
            builder.setItems(new String[]{"保存图片", "取消"}, (dialog1, which) -> {
                switch (which) {
                    case 0:
                        saveCroppedImage(((BitmapDrawable) ivHead.getDrawable()).getBitmap());
                        dialog1.dismiss();
                        break;
                    case 1:
                        dialog1.dismiss();
                        break;
                    default:
                        break;
                }
            });
            builder.show();
            return false;
        });
    }

    /**
     * 保存头像
     */
    private void saveCroppedImage(Bitmap headBitmap) {
        OtherUtils.saveImageToGallery(this, headBitmap);
    }

    /**
     * 选择添加图片方式
     */
    private void showSelectWays() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_popupwindow, null);
        TextView btnCarema = view.findViewById(R.id.btn_camera);
        TextView btnPhoto = view.findViewById(R.id.btn_photo);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        PopupWindow popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Drawable dw = getResources().getDrawable(android.R.color.transparent);
        // The transparent background together with the outside-touchable setting lets a tap
        // outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);

        View parent = LayoutInflater.from(this).inflate(R.layout.activity_personal, null);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Dims the activity window to half opacity while the popup is open; the dismiss listener
        // restores alpha 1, whichever button or outside tap closes it.
        final LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(() -> {
            params.alpha = 1f;
            getWindow().setAttributes(params);
        });

        // The camera path needs write access to external storage. If access is not yet granted,
        // the request is made and gotoCamera runs later from onRequestPermissionsResult; otherwise
        // it runs now. The popup closes in both cases.
        btnCarema.setOnClickListener(v -> {
            // 动态授权
            if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new
                                String[]{permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                gotoCamera();
            }
            popupWindow.dismiss();
        });
        // Same pattern with read access, continuing to gotoPhoto.
        btnPhoto.setOnClickListener(v -> {
            // 动态授权
            if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new
                                String[]{permission.READ_EXTERNAL_STORAGE},
                        READ_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                gotoPhoto();
            }
            popupWindow.dismiss();
        });
        btnCancel.setOnClickListener(v -> popupWindow.dismiss());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues the step that was waiting for permission only when the first result is a
        // grant; a denial or an empty result array does nothing.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoCamera();
            }
        } else if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoPhoto();
            }
        }
    }

    /**
     * 打开相册
     */
    private void gotoPhoto() {
        // Wraps the gallery pick in a chooser; the selected image's Uri comes back in
        // data.getData() under REQUEST_PICK.
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                "请选择图片"), REQUEST_PICK);
    }

    /**
     * 打开拍照
     */
    private void gotoCamera() {
        // The millisecond timestamp names the file, so 12345 gives <external
        // storage>/image/12345.jpg. The same value builds both path_about_photo and tempFile, so
        // onActivityResult finds the file the camera wrote.
        long systemTime = System.currentTimeMillis();
        path_about_photo = Environment.getExternalStorageDirectory().getPath() + "/image/" + systemTime + ".jpg";
        File tempFile = new File(
                FileUtil.checkDirPath(Environment.getExternalStorageDirectory().getPath() + "/image/"),
                systemTime + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From Android N on, a file Uri may not be passed to another app. A FileProvider content
        // Uri under the "com.galvevo.fileProvider" authority is used instead, with write
        // permission granted; older versions pass the file Uri directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(
                    this,
                    "com.galvevo.fileProvider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, including the super call in the
        // default branch.
        if (resultCode == RESULT_OK) {
            // A result carrying a non-empty "my_photo" extra is treated as a camera result for
            // that path, whatever request code it came with.
            String path = getResultData(data);
            if (resultCode == RESULT_OK &&
                    path != null &&
                    !path.equals("")) {
                path_about_photo = path;
                requestCode = REQUEST_CAPTURE;
            }
            // Gallery and camera results go to the crop screen; the crop result is decoded, shown
            // in the avatar and uploaded.
            switch (requestCode) {
                case REQUEST_PICK: {
                    Uri uri = data.getData();
                    gotoClipActivity(uri);
                    break;
                }

                case REQUEST_CAPTURE: {
                    // Reads the file at path_about_photo rather than anything in data, since the
                    // camera was told to write there.
                    gotoClipActivity(Uri.fromFile(new File(path_about_photo)));
                    break;
                }

                case REQUEST_CROP_PHOTO: {
                    Uri cropUri = data.getData();
                    if (cropUri != null) {
                        // Resolves the cropped Uri to a file path, which is both decoded for the
                        // avatar view and sent as the upload file.
                        String cropImagePath = FileUtil.getRealFilePathFromUri(
                                getApplicationContext(), cropUri);
                        Bitmap bitMap = BitmapFactory.decodeFile(cropImagePath);
                        civ_head.setImageBitmap(bitMap);
                        upImageToServer(cropImagePath);
                    }
                    break;
                }

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * A null intent throws inside the try and leaves the result as "", and a missing extra returns
     * null; onActivityResult treats both as no path.
     */
    private String getResultData(Intent data) {
        String path = "";
        try {
            path = data.getStringExtra("my_photo");
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * 上传图片
     */
    private void upImageToServer(String path) {
        Anim.startAnim(this);
        File file = new File(path);
        // Multipart upload of the token and the cropped file under the field "upfilse", with
        // 60-second connect and read timeouts and auto-resume enabled.
        RequestParams params = new RequestParams("https://api.server.example/app/user_images");
        params.setAutoResume(true);
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        params.addBodyParameter("upfilse", file);
        params.setMultipart(true);
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    // 服务器响应
                    JSONObject jsonObject = new JSONObject(result);
                    String status;
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    } else {
                        status = "";
                    }
                    String message;
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    } else {
                        message = "上传失败..";
                    }
                    String photo;
                    if (jsonObject.has("photo")) {
                        photo = jsonObject.getString("photo");
                    } else {
                        photo = "";
                    }
                    // On "0", userMap's photo becomes the returned URL (empty if absent), so later
                    // previews load the new image; "99" re-logins. Every status then stops the
                    // animation and shows the message.
                    if (status.equals("99")) {
                        ManageUtil.reLogin(PersonalActivity.this);
                    } else if (status.equals("0")) {
                        userMap.remove("photo");
                        userMap.put("photo", photo);
                    }
                    Anim.stopAnim();
                    ToastUtil.show(PersonalActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Builds the exception's stack trace into a string and prints each cause to
                // standard error; only the stopped animation and the failure toast reach the user.
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                Throwable cause = ex.getCause();
                while (cause != null) {
                    cause.printStackTrace();
                    cause = cause.getCause();
                }
                printWriter.close();
                writer.toString();
                Anim.stopAnim();
                ToastUtil.show(PersonalActivity.this, "上传失败..");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Anim.stopAnim();
            }

            @Override
            public void onFinished() {
                Anim.stopAnim();
            }
        });
    }

    /**
     * 跳转至裁剪界面
     */
    public void gotoClipActivity(Uri uri) {
        // A null Uri, such as a pick that returned no data, returns without starting the crop.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ClipImageActivity.class);
        // ClipImageActivity receives the type extra and the source image as intent data; its
        // result returns under REQUEST_CROP_PHOTO.
        intent.putExtra("type", type);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    // 重新保存登录信息并关闭界面
    private void resultData() {
        // Reads the current stored values and saves them again together with the token captured in
        // onCreate, then calls finish.
        String IMEI = (String) mService.getPreferences().get("IMEI");
        String school = (String) mService.getPreferences().get("school");
        String type = (String) mService.getPreferences().get("type");
        String phone = (String) mService.getPreferences().get("phone");
        String sign = (String) mService.getPreferences().get("sign");
        mService.save(token, IMEI, school, type, phone, sign);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs after super.onDestroy, so the preferences are rewritten every time this screen is
        // destroyed, including by recreation.
        super.onDestroy();
        resultData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and returns false; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only affects crops started afterwards through gotoClipActivity.
     */
    public void setType(int type) {
        this.type = type;
    }

}
