/*
 * Shows the about screen: on creation it inflates the activity_about layout and sets the window
 * title to the about label.
 */
package top.fenrivel.qbmusic.activity;

import android.os.Bundle;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.base.BaseActivity;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("关于");
    }
}
