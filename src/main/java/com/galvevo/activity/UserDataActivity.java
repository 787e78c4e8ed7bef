/*
 * Shows the signed-in user's profile: name, email, school, phone, grade and class, with a return
 * control that closes the screen. The values come from the map that the App object returns from
 * getUserData. The stored "phone" preference fills the phone field when the map's entry is empty.
 * onCreate sets up the window, then loads sharedPreferences and map, and only then calls
 * intiViews, because intiViews reads both fields and would fail on null.
 */
package com.galvevo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojiconize.Emojiconize;

import java.util.Map;

public class UserDataActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private Map<String, String> map;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, so Emojiconize is in place when the
        // layout with the emoji text views is inflated.
        Emojiconize.activity( this ).go();
        super.onCreate( savedInstanceState );
        // A layout failure is only logged. The views are then not found, so intiViews throws, and
        // that exception is caught below.
        try{
            setContentView(R.layout.activity_user_data);
        }catch (Exception e){
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor( this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
        if (App.flag == -1) {
            ManageUtil.protectApp( this );
        }
        App app = (App) getApplicationContext();
        // This preference file is read only for the phone fallback in intiViews.
        sharedPreferences = getSharedPreferences("com.muco.firstTimeLogin", Context.MODE_PRIVATE);
        map = app.getUserData();
        CheckState.check99( this, HomeActivity.token );
        // If a map key is absent, map.get returns null and the .equals call throws. The fields set
        // before that point keep their text and the rest keep their layout defaults.
        try {
            intiViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void intiViews() throws Exception {
        EmojiconTextView tv_nicName = (EmojiconTextView) findViewById(R.id.tv_after_nicName);
        EmojiconTextView tv_email=(EmojiconTextView)findViewById(R.id.tv_email);
        TextView tv_school=(TextView)findViewById(R.id.tv_after_schoolName);
        TextView tv_phone=(TextView)findViewById(R.id.tv_phone);
        TextView tv_grade = (TextView)findViewById(R.id.tv_grade);
        TextView tv_class = (TextView)findViewById(R.id.tv_className);
        RelativeLayout iv_returnUserData=(RelativeLayout)findViewById(R.id.iv_returnData);
        // Shows truename when it is non-empty, otherwise nickName. For example, truename "" and
        // nickName "Li" shows "Li".
        tv_nicName.setText(map.get("truename").equals("")?map.get("nickName"):map.get("truename"));
        tv_email.setText(map.get("email"));
        tv_school.setText(map.get("school"));
        // An empty phone in the map falls back to the saved "phone" preference, which defaults to
        // "".
        tv_phone.setText(map.get("phone").equals("")?sharedPreferences.getString("phone",""):map.get("phone"));
        tv_grade.setText(map.get("gradea"));
        // An empty class name is shown as a single space rather than an empty string.
        tv_class.setText(map.get("classa").equals("")?" ":map.get("classa"));

        iv_returnUserData.setOnClickListener( this );
    }

    @Override
    public void onClick(View view) {
        // Only the return layout is registered, so any other id is ignored.
        switch (view.getId()){
            case R.id.iv_returnData:
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the screen after the default back handling, as the return control does.
        finish();
    }
}
