/*
 * Hosts the three-page home screen of a music player and connects it to the rest of the app.
 * onCreate opens the favorites database, asks for the runtime permissions, registers a
 * playback-state receiver and an EventBus subscriber, and builds the pager and the song-detail
 * popup; onDestroy undoes the receiver, subscriber and database. Playback broadcasts are forwarded
 * to the pager adapter, while EventBus events switch tabs, show song details or update download
 * progress in the popup. A picked JSON file is merged into the favorite_song table by
 * importLikeListByUri, after which refresh events are posted so the other screens reload.
 */
package top.fenrivel.qbmusic;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import top.fenrivel.qbmusic.activity.SettingsActivity;
import top.fenrivel.qbmusic.adapter.HomeViewPagerAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;
import top.fenrivel.qbmusic.broadcast.MusicPlayStateReceiver;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.events.ChangeTabEvent;
import top.fenrivel.qbmusic.events.DownloadProgressEvent;
import top.fenrivel.qbmusic.events.RefreshIsLikeEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.events.ShowMusicDetailEvent;
import top.fenrivel.qbmusic.popup.MusicDetailPopupWin;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the directory-tree picker; a result with this code only has its chosen
     * directory printed in onActivityResult.
     */
    public static final int REQUEST_CODE_PICK_DIRECTORY = 1202;

    /**
     * Request code under which a returned file Uri is passed to importLikeListByUri.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 3322;
    /**
     * These are checked and requested as one set, so hasRequiredPermissions is true only when
     * every entry is granted. All-files access is not among them, since a runtime request never
     * grants it; canManageFilesPermission asks for it on its settings screen.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY
    };

    /**
     * Request code for the all-files-access settings screen launched by
     * requestManageFilesPermission.
     */
    private static final int REQUEST_MANAGE_FILES_ACCESS = 2;
    /**
     * Request code shared by the EasyPermissions request and the callbacks it reaches through
     * onRequestPermissionsResult.
     */
    private static final int RC_PERMISSIONS = 123;

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first back
     * press on the home page always shows the hint.
     */
    private long firstPressedTime;
    private View bt_search;
    private TextView text_title;
    private ViewPager view_pager;
    private HomeViewPagerAdapter homeViewPagerAdapter;
    private FragmentManager fragmentManager;
    private MusicPlayStateReceiver musicPlayStateReceiver;
    private NotificationManager notificationManager;
    /**
     * Writable handle used by the import for both the duplicate lookup and the inserts;
     * favoriteSongDb owns it and is closed in onDestroy.
     */
    private SQLiteDatabase favoriteDb;
    private FavoriteSongDb favoriteSongDb;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private View bt_settings;

    private MusicDetailPopupWin musicDetailPopupWin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(MainActivity.this);
        sharedPreferences = getSharedPreferences("MyMusicCurrentPlayData", Context.MODE_PRIVATE);
        notificationManager = getSystemService(NotificationManager.class);
        favoriteSongDb = new FavoriteSongDb(this);
        // The handle is opened once here and kept, so the import can run many queries without
        // reopening the database.
        favoriteDb = favoriteSongDb.getWritableDatabase();

        // When every permission is already granted, no request is made, so onPermissionsGranted
        // does not run and the music service is not started from this activity.
        if (!hasRequiredPermissions()) {
            requestPermissions();
        }
        // The receiver's listener reads homeViewPagerAdapter only when a broadcast arrives;
        // broadcasts are delivered on the main thread after onCreate returns, by which time init()
        // has set the adapter.
        regMusicBroadcast();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        bindView();
        init();
        // Created after the views are bound; showDetailEvent and onDownloadProgressEvent both
        // dereference it, so it must exist before those events are handled.
        musicDetailPopupWin = new MusicDetailPopupWin(this, getWindowManager());

    }


    /**
     * Opens the system picker for a directory tree; the chosen tree comes back in onActivityResult
     * under REQUEST_CODE_PICK_DIRECTORY.
     */
    private void requestDirectoryAndSaveFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE_PICK_DIRECTORY);
    }

    // 打开系统设置以管理所有文件
    // 请求管理文件权限的方法
    public void requestManageFilesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 及以上
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_FILES_ACCESS);
            }
        }
    }

    // 检查是否具有管理文件权限
    public boolean canManageFilesPermission() {
        boolean hasPerm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPerm = Environment.isExternalStorageManager();
            if (!hasPerm) {
                requestManageFilesPermission();
            }
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasPerm = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
        return hasPerm;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is checked before data is read, so a cancelled picker does nothing.
        if (requestCode == REQUEST_CODE_PICK_DIRECTORY && resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

            if (pickedDir != null) {
                System.out.println("选择了一个目录：" + pickedDir.getUri().getPath());
                System.out.println("getName ：" + pickedDir.getName());
                System.out.println("getParentFile ：" + pickedDir.getParentFile());

            }
        } else if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK) {

            Uri selectedFileUri = data.getData();
            if (selectedFileUri != null) {
                System.out.println("选择了文件：" + selectedFileUri.getPath());
                importLikeListByUri(selectedFileUri);

            }
        }

    }

    /**
     * Reads the whole file as UTF-8, parses it as a JSON array of SongListItem, and inserts each
     * usable entry into favorite_song. An entry is skipped if it is null, has no cid, has a blank
     * bvid or title, or its cid is already in the table. Any exception from opening, reading,
     * parsing or inserting is caught and shown in a long toast, and the three streams are closed
     * in finally either way.
     */
    public void importLikeListByUri(Uri selectedFileUri) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {

            inputStream = getContentResolver().openInputStream(selectedFileUri);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            String readStr = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator, which still gives valid JSON because line
                // breaks between JSON tokens carry no meaning.
                readStr += line;
            }
            System.out.println("导入内容：");
            System.out.println(readStr);
            List<SongListItem> songListItemList = JsonUtils.jsonToObj(readStr, new TypeReference<List<SongListItem>>() {
            });
            // 倒序导入，跳过已收藏或缺少必要字段的条目
            for (int i = songListItemList.size() - 1; i >= 0; i--) {
                SongListItem songListItem = songListItemList.get(i);
                if (songListItem == null) {
                    continue;
                }
                Long cid = songListItem.getCid();
                if (cid == null) {
                    continue;
                }
                // The lookup runs before each insert, so a cid that appears twice in the file is
                // inserted once: if entries 5 and 2 share cid 42, entry 5 is inserted first and
                // entry 2 then finds it and is skipped.
                Cursor cursor = favoriteDb.rawQuery("select id from favorite_song where cid = " + cid, null);
                // moveToNext is true when at least one row matches, meaning this song is already a
                // favorite.
                boolean liked = cursor.moveToNext();
                cursor.close();
                if (liked) {
                    continue;
                }
                if (songListItem.getBvid() == null || songListItem.getBvid().trim().isEmpty()) {
                    continue;
                }
                if (songListItem.getTitle() == null || songListItem.getTitle().trim().isEmpty()) {
                    continue;
                }


                ContentValues values = new ContentValues();
                // The id from the file is written as is, so the file's id values go into the
                // table's id column unchanged.
                values.put("id", songListItem.getId());
                values.put("cid", cid);
                values.put("title", songListItem.getTitle());
                values.put("aid", songListItem.getAid());
                values.put("bvid", songListItem.getBvid());
                values.put("description", songListItem.getDescription());
                values.put("pic", songListItem.getPic());
                values.put("tag", songListItem.getTag());
                values.put("upic", songListItem.getUpic());
                values.put("author", songListItem.getAuthor());
                values.put("play", songListItem.getPlay());
                values.put("videoReview", songListItem.getVideoReview());
                values.put("favorites", songListItem.getFavorites());
                values.put("duration", songListItem.getDuration());
                values.put("createdTime", System.currentTimeMillis());
                favoriteDb.insert("favorite_song", null, values);
            }
            // These run only if the loop finished, so a failed import posts no refresh events.
            ToastUtil.show("导入完成");
            // Subscribers reload the favorites list and each song's liked state from the table
            // after the new rows are in.
            EventBus.getDefault().post(new RefreshLikeListEvent());
            EventBus.getDefault().post(new RefreshIsLikeEvent());

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showLong("导入失败:" + e.getMessage());

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close(); // 关闭输入流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close(); // 关闭输入流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close(); // 关闭输入流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Subscribe
    public void showDetailEvent(ShowMusicDetailEvent showDetailEvent) {
        // The activity's root content view is used as the anchor for the popup.
        View view = findViewById(android.R.id.content);
        SongListItem songListItem = showDetailEvent.getSongListItem();
        musicDetailPopupWin.show(view, songListItem);
    }


    @Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent downloadProgressEvent) {
        Integer progress = downloadProgressEvent.getProgress();
        Integer cid = downloadProgressEvent.getCid();

        // Progress is passed through with the song's cid so the popup can apply it to the matching
        // song.
        musicDetailPopupWin.updateDownloadProgress(cid, progress);

    }


    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("正在播放：" + MusicPlayerService.playItem);
    }

    private void bindView() {
        bt_settings = findViewById(R.id.bt_settings);
        text_title = findViewById(R.id.text_title);
        bt_search = findViewById(R.id.bt_search);
        view_pager = findViewById(R.id.view_pager);

        // Page index 2 is the search page, the same index onPageSelected titles as search.
        bt_search.setOnClickListener((v) -> {
            System.out.println("点击搜索按钮");
            view_pager.setCurrentItem(2);
        });

        bt_settings.setOnClickListener((v) -> {
            System.out.println("点击设置按钮");

            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

        });

    }

    private void init() {
        initViewPager();

    }

    private void initViewPager() {
        fragmentManager = getSupportFragmentManager();
        homeViewPagerAdapter = new HomeViewPagerAdapter(this, fragmentManager);
        view_pager.setAdapter(homeViewPagerAdapter);
        // Page 1 is the home page. Setting it before the listener is added means this first
        // selection does not go through onPageSelected.
        view_pager.setCurrentItem(1);
        // A limit of 3 keeps every page near the current one in memory, so switching among the
        // three pages does not rebuild their fragments.
        view_pager.setOffscreenPageLimit(3);

        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 2) {
                    text_title.setText("搜索");
                } else if (position == 1) {
                    text_title.setText(R.string.app_name);
                } else if (position == 0) {
                    text_title.setText("我喜欢的");
                }
                // The adapter is told which page is now showing after the title has been set.
                homeViewPagerAdapter.activePageIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Subscribe
    public void onChangeTabEvent(ChangeTabEvent changeTabEvent) {
        Integer tabIndex = changeTabEvent.getTabIndex();
        // Passes the event's index straight to the pager; it is unboxed here, so a null index
        // would fail.
        view_pager.setCurrentItem(tabIndex);

    }


    @Override
    public void onBackPressed() {
        // Back on any page other than home first returns to home instead of leaving the app.
        if (view_pager.getCurrentItem() != 1) {

            view_pager.setCurrentItem(1);
        } else {
            // Two presses within 2000 ms send the task to the background instead of finishing it.
            // For example, a press at t=0 shows the hint, a press at t=1500 moves the task back,
            // and a press at t=2500 would show the hint again.
            if ((System.currentTimeMillis() - firstPressedTime) < 2000) {
                moveTaskToBack(true);
            } else {
                ToastUtil.show(this, "再按一次返回桌面");
                firstPressedTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each registration made in onCreate (receiver, EventBus subscriber, database) is released
        // here.
        unregMusicBroadcast();
        EventBus.getDefault().unregister(MainActivity.this);
        favoriteSongDb.close();

    }

    private void regMusicBroadcast() {
        musicPlayStateReceiver = new MusicPlayStateReceiver();
        musicPlayStateReceiver.setReceiveListener(new MusicPlayStateReceiver.ReceiveListener() {
            @Override
            public void receive(String action, Context context, Intent intent) {
                homeViewPagerAdapter.notifyPlayState(action, context, intent);
            }

        });
        // The receiver only gets these six custom playback actions, and each one is passed
        // unchanged to the adapter.
        IntentFilter controlIntentFilter = new IntentFilter();
        controlIntentFilter.addAction("MusicPlayStateReceiver.play");
        controlIntentFilter.addAction("MusicPlayStateReceiver.pause");
        controlIntentFilter.addAction("MusicPlayStateReceiver.ready");
        controlIntentFilter.addAction("MusicPlayStateReceiver.init");
        controlIntentFilter.addAction("MusicPlayStateReceiver.progress");
        controlIntentFilter.addAction("MusicPlayStateReceiver.end");

        registerReceiver(musicPlayStateReceiver, controlIntentFilter);

    }

    private void unregMusicBroadcast() {
        // Must be called only once per registerReceiver, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(musicPlayStateReceiver);
    }
    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    /**
     * The result comes back through onRequestPermissionsResult, which passes it to
     * EasyPermissions; that then calls onPermissionsGranted or onPermissionsDenied.
     */
    private void requestPermissions() {
        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(this, RC_PERMISSIONS, REQUIRED_PERMISSIONS)
                        .setRationale("需要网络权限以执行应用功能")
                        .setPositiveButtonText("确定")
                        .setNegativeButtonText("取消")
                        .build());
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // 权限已授予，执行相应操作
        performAppFunctionality();
        System.out.println("onPermissionsGranted 权限已授予:" + requestCode);
        startMusicService();
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        // 权限被拒绝
        System.out.println("权限被拒绝：" + list);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            // 用户选择了“不再询问”，提示用户手动开启权限
            showPermissionRationaleDialog();

        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showPermissionRationaleDialog() {
        new AlertDialog.Builder(this)
                .setTitle("权限被拒绝")
                .setMessage("请在应用设置中手动启用所需权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 打开应用设置管理界面
                        openAppSettings();

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 用户选择取消，关闭对话框
                    }
                })
                .show();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openAppSettings() {
        // A package: Uri opens this app's own details page in system settings, where the user can
        // grant permissions by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void performAppFunctionality() {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("将结果传递给");
        // Without this forwarding, EasyPermissions would never call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Starts MusicPlayerService as a foreground service only on Android 8.0 and later when
     * notifications are enabled; in any other case nothing is started here.
     */
    public void startMusicService() {
        // 启动音乐服务
        Intent intentOne = new Intent(MainActivity.this, MusicPlayerService.class);
        // 在Android 8.0及以上，使用startForegroundService()来启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.areNotificationsEnabled()) {
            startForegroundService(intentOne);
            System.out.println("启动前台服务");
        }

    }
}
