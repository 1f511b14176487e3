/*
 * Runs the settings screen: it shows the storage folder and lets the user change it through a
 * dialog and PathPickerActivity. It also toggles notification blocking through DeviceUtils and
 * opens external actions: a feedback email with device details, the store page, a share link and a
 * more-apps screen. onCreate loads a banner ad and then calls initViews before setupPreferences,
 * because the latter uses the views found by the former. The path label is re-read from
 * StoragePathPrefs in onResume, because the picker is started without a result callback.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import moc.Demomodule.pathpicker.DefaultPaths;
import moc.Demomodule.pathpicker.PathPickerActivity;
import moc.Demomodule.pathpicker.StoragePathPrefs;

public class SettingActivity extends AppCompatActivity
        implements View.OnClickListener {

    TextView savePathText;
    SwitchCompat notificationSwitch;
    LinearLayout notificationLayout;
    TextView versionText;
    TextView feedbackText;
    TextView updateCheckText;
    TextView rateUsText;
    TextView suggestText;
    TextView moreAppText;
    /**
     * The seven views that share this activity's onClick, which routes them by view id.
     */
    View[] clickableViews;
    int requestCode = 34;
    private AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        initViews();
        setupPreferences();

    }

    /**
     * The path picker is opened with plain startActivity, so a newly chosen folder is picked up
     * here from the stored preference when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (savePathText != null) {
            savePathText.setText(StoragePathPrefs.loadStoragePath(this));
        }
    }

    private void initViews() {
        savePathText = (TextView) findViewById(R.id.tv_select_path);
        notificationLayout = (LinearLayout) findViewById(R.id.ll_notification);
        notificationSwitch = (SwitchCompat) findViewById(R.id.switch_notification);
        versionText = (TextView) findViewById(R.id.tv_version_name);
        feedbackText = (TextView) findViewById(R.id.tv_feedback);
        updateCheckText = (TextView) findViewById(R.id.tv_update_check);
        rateUsText = (TextView) findViewById(R.id.tv_rate_us);
        suggestText = (TextView) findViewById(R.id.tv_suggest);
        moreAppText = (TextView) findViewById(R.id.tv_more_app);


        // Every slot must hold a view that exists in the layout, because the loop below calls
        // setOnClickListener on each one without a null check.
        clickableViews = new View[7];
        clickableViews[0] = findViewById(R.id.tv_feedback) ;
        clickableViews[1] = notificationLayout;
        clickableViews[2] = findViewById(R.id.ll_save_path);
        clickableViews[3] = findViewById(R.id.tv_update_check);
        clickableViews[4] = findViewById(R.id.tv_rate_us) ;
        clickableViews[5] = findViewById(R.id.tv_suggest);
        clickableViews[6] = findViewById(R.id.tv_more_app) ;


        for (View view : clickableViews) {
            view.setOnClickListener(this);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Resource booleans switch individual entries off; a view set to GONE keeps its listener
        // but cannot be tapped.
        if (!getResources().getBoolean(R.bool.is_feedback_active)) {
            feedbackText.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.is_moreApp_active)) {
            moreAppText.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.is_rateus_active)) {
            rateUsText.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.is_shareapp_active)) {
            suggestText.setVisibility(View.GONE);
        }
    }


    private void setupPreferences() {

        savePathText.setText(StoragePathPrefs.loadStoragePath(this));

        // On Android O and later the notification row is hidden, though the switch below is still
        // set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationLayout.setVisibility(View.GONE);
        }

        // The stored state is applied before the listener is attached, so the initial setChecked
        // does not write the value back.
        notificationSwitch.setChecked(DeviceUtils.isNotificationBlocked(SettingActivity.this));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceUtils.setNotificationBlocked(SettingActivity.this, isChecked);
            }
        });

        // The version label is the app name followed by a fixed " v10".
        versionText.setText(getResources().getString(R.string.app_name) + " v10");

    }

    /**
     * Shows the default folder; the neutral button that restores it appears only when the stored
     * path differs from it, and "Change path" opens the picker.
     */
    private void showPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        builder.setView(view);
        TextView pathText = view.findViewById(R.id.tv_save_path);
        pathText.setText(DefaultPaths.photoFrameFolder);

        if (!StoragePathPrefs.loadStoragePath(SettingActivity.this).equals(DefaultPaths.photoFrameFolder)) {
            builder.setNeutralButton("Use default path", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    StoragePathPrefs.saveStoragePath(SettingActivity.this, DefaultPaths.photoFrameFolder);
                    savePathText.setText(StoragePathPrefs.loadStoragePath(SettingActivity.this));
                }
            });
        }
        // A null listener makes the button just dismiss the dialog.
        builder.setNegativeButton("cancel", null);
        builder.setPositiveButton("Change path", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent i = new Intent(SettingActivity.this, PathPickerActivity.class);
                try {
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.ll_save_path: {

                showPathDialog();
            }
            break;


            case R.id.tv_feedback: {

                // Device details go into the email body.
                String message = AppUtils.buildDeviceInfo().toString();

                // ACTION_VIEW on a mailto Uri opens an email app addressed to the recipient from
                // resources.
                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+getResources().getString(R.string.email_to)));
                try {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback to " + getResources().getString(R.string.app_name) + " v10");
                } catch (Exception e) {
                    e.printStackTrace();
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback to " + getResources().getString(R.string.app_name));
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                // With no app to handle mailto, startActivity throws and a toast is shown instead.
                try {
                    startActivity(emailIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "No email app installed in your device.", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.tv_update_check: {
                // The update check and rate-us entries both open this package's store page.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                Log.d("_Main_actvt_", "package:" + getPackageName() + " path:" + getPackageCodePath() + " res:" + getPackageResourcePath());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            break;

            case R.id.tv_rate_us: {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                Log.d("_Main_actvt_", "package:" + getPackageName() + " path:" + getPackageCodePath() + " res:" + getPackageResourcePath());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            }
            break;

            case R.id.tv_suggest: {
                // The shared text is the link prefix from resources followed by this package name.
                String link = getResources().getString(R.string.share_link) + getPackageName();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Marks the launched activity so it is cleared from the task when the task is
                // reset from the launcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(intent, "Share link!"));
            }
            break;


            case R.id.tv_more_app: {

                i = new Intent(SettingActivity.this, MoreAppActivity.class);
                startActivity(i);
            }
            break;

        }
    }

}
