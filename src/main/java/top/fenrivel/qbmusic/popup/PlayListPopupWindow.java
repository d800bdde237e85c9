/*
 * Bottom popup listing the player's current queue, held in MusicPlayerService.playList. Each
 * show() rebinds the adapter to that static list, shows its size and scrolls to
 * MusicPlayerService.playPosition, so the window reflects the queue at the moment it opens.
 * Tapping a row hands the item and its index to MyApplication.playMusicItem and closes the popup.
 */
package top.fenrivel.qbmusic.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.PlayListAdapter;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.service.MusicPlayerService;

public class PlayListPopupWindow extends PopupWindow {

    private static final int MIN_HEIGHT = 200;
    private Context context;
    private WindowManager windowManager;
    private int initialHeight;
    private LayoutInflater layoutInflater;
    // popupwindow对应的View
    private View popupView;

    private float startY;
    private int initialTop;

    private View bt_close;
    private RecyclerView list_view;
    private PlayListAdapter playListAdapter;
    private List<SongListItem> dataList;
    private TextView text_list_size;


    public PlayListPopupWindow(Context context, WindowManager windowManager) {
        super();
        this.context = context;
        this.windowManager = windowManager;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 70% of screen height, e.g. 1400 px on a 2000 px display; it must be set before init()
        // applies it.
        initialHeight = (int) (getScreenHeight() * 0.7);
        init();
        initialTop = popupView.getTop();
        bindView();
    }

    private void init() {
        popupView = layoutInflater.inflate(R.layout.playlist_popup_layout, null);
        this.setContentView(popupView);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(initialHeight);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x6F000000);
        this.setBackgroundDrawable(dw);

    }

    private int getScreenHeight() {
        return windowManager.getDefaultDisplay().getHeight();
    }

    private void bindView() {
        bt_close = popupView.findViewById(R.id.bt_close);
        list_view = popupView.findViewById(R.id.list_view);
        text_list_size = popupView.findViewById(R.id.text_list_size);

        bt_close.setOnClickListener(v -> {
            this.dismiss();
        });

        initListView();
    }

    private void initListView() {
        // Starts empty; show() replaces it with the service's play list.
        dataList = new ArrayList<>();
        playListAdapter = new PlayListAdapter(dataList);
        playListAdapter.setOnItemClick(new PlayListAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem data) {
                System.out.println("点击了：" + position);
                System.out.println("点击了：" + data.getTitle());
                // Starts playback of the tapped row by its index in the list, then closes the
                // popup.
                MyApplication.getInstance().playMusicItem(data, position, 2);
                PlayListPopupWindow.this.dismiss();
            }

            @Override
            public void onClickChild(int childPosition, SongListItem data, int parentPosition, SongListItem parentData) {

            }
        });
        list_view.setAdapter(playListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list_view.setLayoutManager(layoutManager);
    }

    public void show(View view) {
        // Rebinding on every show picks up changes made to the queue while the popup was closed;
        // notifyDataSetChanged redraws all rows.
        playListAdapter.setmDataList(MusicPlayerService.playList);
        playListAdapter.notifyDataSetChanged();
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // With a null list the size text keeps whatever it showed before.
        if (MusicPlayerService.playList != null) {
            text_list_size.setText("" + MusicPlayerService.playList.size());
        }
        // Scrolls after showing so the current song's row is visible; a null position leaves the
        // scroll where it was.
        if (MusicPlayerService.playPosition != null) {
            list_view.scrollToPosition(MusicPlayerService.playPosition);
        }

    }
}
