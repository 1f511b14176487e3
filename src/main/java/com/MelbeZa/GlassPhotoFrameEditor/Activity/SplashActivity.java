/*
 * Shows a full-screen splash with a custom font on its text view, may start a background task, and
 * after two seconds replaces itself with Start_Activity_test using a push-up transition, while the
 * back key is ignored.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;
import com.MelbeZa.GlassPhotoFrameEditor.task.ResponseCheckTask;

public class SplashActivity extends AppCompatActivity {

    private TextView splashText;

    private Animation waveAnimation;

    private Typeface fontTypeface;

    AppUtils networkHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Hides the status bar while the splash is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        networkHelper = new AppUtils();

        splashText = (TextView) findViewById(R.id.tv_splash);

        waveAnimation =  AnimationUtils.loadAnimation(this,R.anim.wave_scale);

        // Typeface.createFromAsset throws if this file is missing from the app's assets folder.
        fontTypeface = Typeface.createFromAsset(getAssets(),"Candara.ttf");
        splashText.setTypeface(fontTypeface);

        // Start the background check only if it has not run yet and the device is online
        if (!DeviceUtils.isUserInfo(this) && networkHelper.isNetworkConnected(this)) {
            new ResponseCheckTask(SplashActivity.this.getPackageName(),
                    SplashActivity.this).execute();
        }

        // The 2000 ms delay counts from onCreate and runs on the main thread's looper.
        new Handler().postDelayed(new Runnable() {


            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, Start_Activity_test.class);
                // Finishing before startActivity removes the splash from the back stack, so Back
                // on the next screen does not return here.
                finish();
                startActivity(intent);

                // This must follow startActivity to apply the push-up animations to this
                // transition.
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

            }
        }, 2000);


    }

    @Override
    public void onBackPressed() {
        // Returning without calling super swallows the back key, so the user cannot leave during
        // the splash.
        return;

    }

}
