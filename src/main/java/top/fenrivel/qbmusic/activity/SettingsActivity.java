/*
 * Settings screen that shows the app's installed version name, opens the download manager and
 * about screens, and shows or hides a scroll view when the author row is tapped.
 */
package top.fenrivel.qbmusic.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.base.BaseActivity;

/**
 * 设置页面
 */
public class SettingsActivity extends BaseActivity {
    private View bt_about;
    private View bt_download_manage;
    private View view_author;
    private View scroll_view;
    private TextView text_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must run before the version lookup, because text_version is only found inside bindView.
        bindView();

        try {
            // Reads this app's own package info by the application context's package name; flag 0
            // asks for no extra details.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(MyApplication.CONTEXT.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            text_version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void bindView(){
        text_version = findViewById(R.id.text_version);
        bt_download_manage = findViewById(R.id.bt_download_manage);
        bt_about = findViewById(R.id.bt_about);
        view_author = findViewById(R.id.view_author);
        scroll_view = findViewById(R.id.scroll_view);

        bt_download_manage.setOnClickListener((v)->{
            // 下载管理
            Intent intent = new Intent(this,DownloadActivity.class);
            startActivity(intent);
        });

        bt_about.setOnClickListener((v)->{
            Intent intent = new Intent(this,AboutActivity.class);
            startActivity(intent);
        });

        view_author.setOnClickListener((v)->{
            // INVISIBLE rather than GONE keeps the hidden view's space in the layout, so the rows
            // around it do not move.
            if (scroll_view.getVisibility() == View.VISIBLE) {
                scroll_view.setVisibility(View.INVISIBLE);
            } else {
                scroll_view.setVisibility(View.VISIBLE);
            }
        });
    }
}
