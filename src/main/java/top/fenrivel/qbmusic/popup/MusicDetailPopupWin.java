/*
 * Bottom popup that shows one song's cover, title, favorite state and download state, and lets the
 * user open the video in the bilibili app, download it, or add or remove it from favorites. show()
 * fills the views; when the item has no cid it first fetches details on a worker thread through
 * songDataService and posts the UI work back through mainHandler. The like and download icons come
 * from queries on the writable database shared through MyApplication, and favorite changes post
 * EventBus events so other screens reload. Items with multiple pages are sent to MultiLikeActivity
 * or MultiDownloadActivity instead of being handled here, and updateDownloadProgress lets outside
 * code mirror download progress for the shown song.
 */
package top.fenrivel.qbmusic.popup;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import top.fenrivel.qbmusic.MainActivity;
import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.activity.MultiDownloadActivity;
import top.fenrivel.qbmusic.activity.MultiLikeActivity;
import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.events.RefreshIsLikeEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class MusicDetailPopupWin extends PopupWindow {

    /**
     * Bound to the main looper so the detail fetch thread can post view updates back to the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not cancelable, so the user cannot dismiss it while a detail fetch is running; the fetch
     * thread dismisses it in its finally block.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only by show() to load pages and cid when the item arrives without a cid.
     */
    private ISongDataService songDataService = new BiliSongDataServiceImpl();
    private Context context;
    private WindowManager windowManager;
    /**
     * Set in the constructor to 60% of the screen height before init() reads it.
     */
    private int initialHeight;
    private LayoutInflater layoutInflater;
    // popupwindow对应的View
    private View popupView;
    /**
     * One writable database holding both the favorite_song and download_list tables queried below.
     */
    private SQLiteDatabase favoriteDb;

    private View bt_close;
    /**
     * The song currently shown; it stays null until show() gets a non-null item, so every click
     * handler checks it first.
     */
    private SongListItem songListItem;
    private ImageView img_cover;
    private ImageView img_like;
    private TextView text_title;
    private View bt_download;
    private ImageView img_download;
    private TextView text_download;
    private View bt_out_link;
    private TextView text_desc;
    /**
     * Set by refreshLikeImg from the favorite_song lookup; the like button uses it to choose
     * between doDislike and doLike.
     */
    private boolean likeFlag;
    /**
     * Set by refreshDownloaded from the download_list lookup.
     */
    private boolean downloadFlag;


    /**
     * The order matters: initialHeight must exist before init() sets the popup height, and
     * bindView() needs the popupView that init() inflates.
     */
    public MusicDetailPopupWin(Context context, WindowManager windowManager) {
        super();
        this.context = context;
        this.windowManager = windowManager;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        // For example, a 2000 px display gives a 1200 px popup.
        initialHeight = (int) (getScreenHeight() * 0.6);
        init();
        bindView();
        initFavoriteDb();
    }

    private void init() {
        popupView = layoutInflater.inflate(R.layout.detail_popup_layout, null);
        this.setContentView(popupView);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(initialHeight);
        // Focusable so the popup takes key events such as back while it is open.
        this.setFocusable(true);
        // An ARGB colour: black with alpha 0x6F, about 44% opacity, behind the popup content.
        ColorDrawable dw = new ColorDrawable(0x6F000000);
        this.setBackgroundDrawable(dw);

    }

    private void initFavoriteDb() {
        MyApplication instance = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = instance.favoriteSongDb;
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    private int getScreenHeight() {
        return windowManager.getDefaultDisplay().getHeight();
    }

    private void bindView() {
        bt_close = popupView.findViewById(R.id.bt_close);
        img_cover = popupView.findViewById(R.id.img_cover);
        img_like = popupView.findViewById(R.id.img_like);
        text_title = popupView.findViewById(R.id.text_title);
        bt_download = popupView.findViewById(R.id.bt_download);
        img_download = popupView.findViewById(R.id.img_download);
        text_download = popupView.findViewById(R.id.text_download);
        bt_out_link = popupView.findViewById(R.id.bt_out_link);
        bt_close.setOnClickListener(v -> {
            this.dismiss();
        });
        bt_out_link.setOnClickListener(v -> {
            if (songListItem != null) {
                try {
                    String bvid = songListItem.getBvid();
                    String bilibiliUrl = "bilibili://video/" + bvid;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(bilibiliUrl);
                    intent.setData(uri);
                    context.startActivity(intent);
                    //暂停播放
                    Intent intentPausePlay = new Intent();
                    intentPausePlay.setAction("intentPause");
                    context.sendBroadcast(intentPausePlay);

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show("请检查是否已安装bilibili~");
                    return;
                }

            }

        });
        bt_download.setOnClickListener(v -> {
            onClickDownload();
        });
        // Items with two or more pages open the multi-page picker with the pages as JSON;
        // otherwise the tap toggles the favorite state recorded in likeFlag.
        img_like.setOnClickListener(v -> {
            if (songListItem != null) {
                List<SongListItem> pages = songListItem.getPages();
                if (pages != null && pages.size() >= 2) {
                    //显示多P界面，让用户选择
                    Intent intent = new Intent(context, MultiLikeActivity.class);
                    intent.putExtra("title", songListItem.getTitle());
                    intent.putExtra("pages", JsonUtils.toJsonStr(pages));
                    context.startActivity(intent);
                } else {
                    if (likeFlag) {
                        doDislike();
                    } else {
                        doLike();
                    }
                }

            }
        });
    }

    /**
     * The file-permission check runs only when the context is MainActivity. A null page list or
     * exactly one page sends the whole item as JSON to DownloadService. Any other page count,
     * including an empty list, opens MultiDownloadActivity with the pages.
     */
    private void onClickDownload() {
        if (context != null && context instanceof MainActivity) {
            boolean hasPermission = ((MainActivity) context).canManageFilesPermission();
            if (!hasPermission) {
                ToastUtil.showLong("请授予全部文件管理权限，更方便地下载歌曲和导出等功能~");
                return;
            }
        }
        if (songListItem == null) {
            ToastUtil.show("歌曲为空！");
            return;
        }
        List<SongListItem> pages = songListItem.getPages();
        if (pages == null || pages.size() == 1) {
            // 单P直接交给下载服务
            Intent intentOne = new Intent(context, DownloadService.class);
            intentOne.putExtra("data", JsonUtils.toJsonStr(songListItem));
            context.startService(intentOne);
            return;
        }
        Intent intent = new Intent(context, MultiDownloadActivity.class);
        intent.putExtra("title", songListItem.getTitle());
        intent.putExtra("pages", JsonUtils.toJsonStr(pages));
        context.startActivity(intent);
    }

    /**
     * A null item is ignored, leaving the popup and its previous song unchanged.
     */
    public void show(View view, SongListItem songListItem) {
        if (songListItem == null) {
            return;
        }
        this.songListItem = songListItem;
        String bvid = songListItem.getBvid();
        Long cid = songListItem.getCid();
        // Resets the label, because updateDownloadProgress may have left a percentage from the
        // previous song.
        text_download.setText("下载");
        // Without a cid, details are fetched off the main thread. UI work is posted back to the
        // main thread, and the popup appears only after a successful fetch. If the fetch fails,
        // the popup does not show, a toast tells why, and the progress dialog is still dismissed in
        // finally.
        if (cid == null) {
            // 没有cid时先请求详情获取分P和cid
            progressDialog.show();
            new Thread(() -> {
                try {
                    SongListItem songListItemRes = songDataService.itemDetail(bvid);
                    // Writes pages and cid into the item the caller passed in, so the caller's
                    // object gains them and the later cid lookups have a value to match.
                    songListItem.setPages(songListItemRes.getPages());
                    songListItem.setCid(songListItemRes.getCid());
                    mainHandler.post(() -> {
                        text_title.setText(songListItem.getTitle());
                        String pic = songListItem.getPic();
                        if (pic != null && pic.startsWith("//")) {
                            pic = "http:" + pic;
                        }
                        Glide.with(context).load(pic).into(img_cover);
                        showAtLocation(view, Gravity.BOTTOM, 0, 0);
//                  如果已经在歌单中，显示红心
                        refreshLikeImg();
                        refreshDownloaded();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show("有点儿问题：" + e.getMessage());
                    return;
                } finally {
                    progressDialog.dismiss();
                }
            }).start();
        } else {
            // With a cid already present, the same view setup runs synchronously on the calling
            // thread without the progress dialog.
            text_title.setText(songListItem.getTitle());
            String pic = songListItem.getPic();
            if (pic != null && pic.startsWith("//")) {
                pic = "http:" + pic;
            }
            Glide.with(context).load(pic).into(img_cover);
            showAtLocation(view, Gravity.BOTTOM, 0, 0);
//          如果已经在歌单中，显示红心
            refreshLikeImg();
            refreshDownloaded();
        }
    }

    /**
     * The icon is reset to "dislike" first, then set from this song's favorite_song row.
     */
    private void refreshLikeImg() {
        // Resetting first means a null songListItem leaves the dislike icon showing.
        img_like.setImageResource(R.drawable.ic_icon_dislike);
        if (songListItem != null) {
            Long cid = songListItem.getCid();
            // The cid is concatenated into the SQL; a null cid yields "cid = null", which matches
            // no row in SQL, so likeFlag becomes false.
            Cursor cursor = favoriteDb.rawQuery("select id from favorite_song where cid = " + cid, null);
            // True when at least one favorite row has this cid.
            likeFlag = cursor.moveToNext();
            cursor.close();
            if (likeFlag) {
                img_like.setImageResource(R.drawable.ic_icon_like);
            } else {
                img_like.setImageResource(R.drawable.ic_icon_dislike);
            }
        }
    }

    /**
     * Resets the icon to "download", then sets it from a download_list lookup by cid; as with
     * likes, a null cid matches no row.
     */
    private void refreshDownloaded() {
        img_download.setImageResource(R.drawable.ic_icon_download);
        if (songListItem != null) {
            Long cid = songListItem.getCid();
            // Only download_list rows with state 2 count as downloaded here.
            Cursor cursor = favoriteDb.rawQuery("select id from download_list where state = 2 and cid = " + cid, null);
            downloadFlag = cursor.moveToNext();
            cursor.close();
            if (downloadFlag) {
                img_download.setImageResource(R.drawable.ic_icon_downloaded);
            } else {
                img_download.setImageResource(R.drawable.ic_icon_download);
            }
        }
    }

    /**
     * Does nothing without a cid. If a row with this cid already exists, it returns without a
     * toast, an insert or events. Otherwise it copies the item's fields into a new favorite_song
     * row, stamped with the current time in milliseconds.
     */
    private void doLike() {
        if (songListItem != null) {
            SongListItem playItem = songListItem;
            Long cid = playItem.getCid();
            if (cid != null) {
                Cursor cursor = this.favoriteDb.rawQuery("select id from favorite_song where cid = " + cid, null);
                boolean exists = cursor.moveToNext();
                cursor.close();
                if (!exists) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", playItem.getId());
                    contentValues.put("cid", cid);
                    contentValues.put("title", playItem.getTitle());
                    contentValues.put("aid", playItem.getAid());
                    contentValues.put("bvid", playItem.getBvid());
                    contentValues.put("description", playItem.getDescription());
                    contentValues.put("pic", playItem.getPic());
                    contentValues.put("tag", playItem.getTag());
                    contentValues.put("upic", playItem.getUpic());
                    contentValues.put("author", playItem.getAuthor());
                    contentValues.put("play", playItem.getPlay());
                    contentValues.put("videoReview", playItem.getVideoReview());
                    contentValues.put("favorites", playItem.getFavorites());
                    contentValues.put("duration", playItem.getDuration());
                    contentValues.put("createdTime", System.currentTimeMillis());
                    long insert = this.favoriteDb.insert("favorite_song", null, contentValues);
                    // SQLiteDatabase.insert returns -1 on failure; on success the icon is re-read
                    // so likeFlag turns true.
                    if (insert != -1) {
                        ToastUtil.show("收藏成功");
                        refreshLikeImg();
                    } else {
                        ToastUtil.show("收藏失败");
                    }
                    // The refresh events are posted after both a successful and a failed insert.
                    EventBus.getDefault().post(new RefreshLikeListEvent());
                    EventBus.getDefault().post(new RefreshIsLikeEvent());
                }
            }
        }
    }

    /**
     * Asks for confirmation first; only the positive button deletes, removing every favorite_song
     * row with this cid, then re-reads the icon and posts the same two refresh events as doLike.
     * The negative button only closes the dialog.
     */
    private void doDislike() {

        if (songListItem != null) {
            SongListItem playItem = songListItem;
            Long cid = playItem.getCid();
            if (cid != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确认取消收藏吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MusicDetailPopupWin.this.favoriteDb.execSQL("delete from favorite_song where cid = " + String.valueOf(cid));
                                refreshLikeImg();
                                EventBus.getDefault().post(new RefreshLikeListEvent());
                                EventBus.getDefault().post(new RefreshIsLikeEvent());
                            }
                        }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Called from outside with the cid and percentage of a running download. Any null, or a cid
     * that differs from the shown song, resets the label to "下载". The shown Long cid is compared
     * through intValue, so only its int value is matched. Example: shown cid 12345 and a call
     * (12345, 40) gives "40%".
     */
    public void updateDownloadProgress(Integer cid, Integer progress) {
        if (songListItem == null || songListItem.getCid() == null) {
            text_download.setText("下载");
            return;
        }
        if (cid == null || progress == null) {
            text_download.setText("下载");
            return;
        }
        if (songListItem.getCid().intValue() == cid.intValue()) {
            text_download.setText(progress + "%");
            // At 100 the label stays "100%" and the icon switches to downloaded without
            // re-querying download_list.
            if (progress == 100) {
                img_download.setImageResource(R.drawable.ic_icon_downloaded);
            }
        } else {
            text_download.setText("下载");
        }
    }
}
