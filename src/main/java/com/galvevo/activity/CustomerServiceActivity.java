/*
 * Shows a screen with two images; tapping one opens an enlarged copy in a dialog, tapping the
 * enlarged copy closes it, and long-pressing it offers to save it to the gallery. onCreate sets
 * the window and registers the activity, then initViews wires the listeners, and onClick maps each
 * image id to an index for openBigPic.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

public class CustomerServiceActivity extends Activity implements View.OnClickListener {
    /**
     * Replaced on each openBigPic call; the tap-to-close lambda reads this field, so it dismisses
     * the most recently opened dialog.
     */
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_customer_service);
        }catch (Exception e){
            e.printStackTrace();
        }
        ManageUtil.addActivity(this);//添加Activity，方便随时finish
        SystemUtil.setWindowStatusBarColor(CustomerServiceActivity.this, R.color.colorMain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1){
            ManageUtil.protectApp(this);
        }
        CheckState.check99(this,HomeActivity.token);
        initViews();
    }

    private void initViews() {
        RelativeLayout iv_return = findViewById(R.id.iv_returnCustom);

        ImageView iv_qingqing = findViewById(R.id.iv_qingqing);
        ImageView iv_songsong = findViewById(R.id.iv_songsong);

        iv_return.setOnClickListener(this);
        iv_qingqing.setOnClickListener(this);
        iv_songsong.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_returnCustom:
                finish();
                break;
            case R.id.iv_qingqing:
                openBigPic(0);
                break;
            case R.id.iv_songsong:
                openBigPic(1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * pos 0 and 1 pick the drawable; any other value leaves the image view with whatever the
     * layout sets.
     */
    private void openBigPic(int pos) {
        dialog = new Dialog(this,R.style.activity_translucent);
        View view = View.inflate(this, R.layout.dialog_show_big_image, null);
        ImageView ivHead = view.findViewById(R.id.iv_bigHeadPic);
        switch (pos) {
            case 0:
                ivHead.setImageResource(R.drawable.qingqing);
                break;
            case 1:
                ivHead.setImageResource(R.drawable.songsong);
                break;
            default:
                break;
        }

        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //获取窗体的属性
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // With TOP gravity, y is an offset in pixels from the top edge, placing the dialog 300 px
        // down.
        lp.y = 300;
        dialogWindow.setAttributes(lp);
        dialog.show();

        ivHead.setOnClickListener(v -> dialog.dismiss());
        // Both branches build the same two-item menu and differ only in the toast; item 0 saves
        // and item 1 just closes. Returning true consumes the long press, so the tap listener does
        // not also close the dialog.
        ivHead.setOnLongClickListener(v -> {
            if (pos == 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(new String[]{"保存图片","取消"}, (dialog1, which) -> {
                    switch (which) {
                        case 0:
                            // Reads the bitmap from the drawable set by the switch above and saves
                            // it before closing the menu.
                            saveCroppedImage(((BitmapDrawable)ivHead.getDrawable()).getBitmap());
                            dialog1.dismiss();
                            break;
                        case 1:
                            dialog1.dismiss();
                            break;
                    }
                });
                builder.show();
                ToastUtil.show(this,"轻轻");
            }else if (pos == 1){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(new String[]{"保存图片","取消"}, (dialog1, which) -> {
                    switch (which) {
                        case 0:
                            saveCroppedImage(((BitmapDrawable)ivHead.getDrawable()).getBitmap());
                            dialog1.dismiss();
                            break;
                        case 1:
                            dialog1.dismiss();
                            break;
                    }
                });
                builder.show();
                ToastUtil.show(this,"松松");
            }
            return true;
        });
    }

    private void saveCroppedImage(Bitmap bitmap) {
        // Delegates the actual write to OtherUtils.saveImageToGallery with this activity as
        // context.
        OtherUtils.saveImageToGallery(this,bitmap);
    }
}
