/*
 * Reads the image named by the intent's data Uri, crops the largest centred square from it and
 * previews it. The keep button writes that square as a JPEG into the cache directory and returns
 * the file's Uri as the RESULT_OK data. A failure to read or crop shows a toast and finishes
 * without setting a result.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 裁剪头像：取图片中间的正方形，保存后以文件 Uri 返回
 */
public class ClipImageActivity extends Activity {
    /**
     * Set only when decoding and cropping succeed. keep() can rely on it because on failure the
     * activity returns before the keep listener is attached.
     */
    private Bitmap square;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }

        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // The square's side is the shorter edge. For a 1200x800 image, size is 800 and the
            // crop starts at x = (1200-800)/2 = 200, y = 0.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "图片读取失败");
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.iv_clip)).setImageBitmap(square);
        findViewById(R.id.iv_returnClip).setOnClickListener(v -> finish());
        findViewById(R.id.btn_keep).setOnClickListener(v -> keep());
    }

    private void keep() {
        // Fixed file name, so each keep overwrites the previous clip.
        File file = new File(getCacheDir(), "clip_head.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is 90 out of 100. Try-with-resources closes the stream before the Uri is
            // handed back.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "图片保存失败");
            return;
        }
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        finish();
    }
}
