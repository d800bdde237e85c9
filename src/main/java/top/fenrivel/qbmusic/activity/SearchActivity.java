/*
 * Inflates the search layout and looks up its result list, search button and input field. No
 * listener, adapter or data is attached here, so musicListAdapter and dataList stay null.
 */
package top.fenrivel.qbmusic.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.MusicListAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseActivity {
    private RecyclerView list_view;
    private TextView bt_search;
    private EditText edit_search;
    private MusicListAdapter musicListAdapter;
    private List<String> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        bindView();
    }

    /**
     * Only finds the views; nothing reacts to input yet.
     */
    private void bindView(){
        list_view = findViewById(R.id.list_view);
        bt_search = findViewById(R.id.bt_search);
        edit_search = findViewById(R.id.edit_search);
    }
}
