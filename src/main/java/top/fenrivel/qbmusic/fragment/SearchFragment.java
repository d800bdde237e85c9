/*
 * Searches songs through an ISongDataService, shows paged results in a RecyclerView, and starts
 * playback when a result is tapped. doSearch resets the paging state and fetches page 1 on a
 * worker thread. After that, stopping a scroll at the bottom calls loadMore for the next page.
 * Worker threads never touch views directly; they hand results to mainHandler, and searchTimes
 * tags each page load with the search that started it. A tapped result has its detail fetched
 * first, then plays either its own list of parts or the whole result list, depending on how many
 * parts it has.
 */
package top.fenrivel.qbmusic.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.MusicListAdapter;
import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.events.ChangeTabEvent;
import top.fenrivel.qbmusic.events.ShowMusicDetailEvent;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ListViewUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class SearchFragment extends Fragment {

    /**
     * The service calls block, so they are made only from the worker threads started below.
     */
    private ISongDataService songDataService = new BiliSongDataServiceImpl();

    private EditText edit_search;
    private TextView bt_search;

    private RecyclerView list_view;

    private TextView text_music_name;
    private ImageView img_mini_poster;

    private View music_player_info;

    private List<SongListItem> dataList;
    private MusicListAdapter musicListAdapter;

    private ProgressDialog progressDialog;

    /**
     * page holds the last page requested, counting from 1. pageSize is both the request size and
     * the threshold for spotting a short, final page.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Once set, no more pages are fetched until the next doSearch clears it.
     */
    private boolean nomore = false;
    /**
     * Stops a second loadMore from starting while one is still in flight.
     */
    private boolean isLoading = false;

    private String searchKeywords;
    private Integer currentPlayPosition;
    /** Counts searches, so a page that comes back after a newer search began is dropped. */
    private int searchTimes = 0;
    /** Worker threads post to the main thread here; getActivity() is null once the page is gone. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search,container,false);
        edit_search = view.findViewById(R.id.edit_search);
        bt_search = view.findViewById(R.id.bt_search);
        list_view = view.findViewById(R.id.list_view);
        text_music_name = view.findViewById(R.id.text_music_name);
        img_mini_poster = view.findViewById(R.id.img_mini_poster);
        music_player_info = view.findViewById(R.id.music_player_info);

        this.init();
        this.initListView();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init(){
        // The dialog cannot be cancelled, and doSearch uses isShowing as a busy flag, so a new
        // search is blocked while a search or detail request shows it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        edit_search.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId==EditorInfo.IME_ACTION_SEARCH){
                System.out.println("点击了输入框搜索");
                doSearch(edit_search.getText().toString());
            }
            // Returning false leaves the editor action unconsumed, so the default IME handling
            // still runs after the search starts.
            return false;
        });
        bt_search.setOnClickListener(v->{
            this.closeKeyboard();
            System.out.println("点击搜索按钮");
            doSearch(edit_search.getText().toString());
        });
        music_player_info.setOnClickListener(v->{
            EventBus.getDefault().post(new ChangeTabEvent(1));
        });
    }

    private void initListView(){

        dataList = new ArrayList<>();
        musicListAdapter = new MusicListAdapter(dataList);
        musicListAdapter.setContext(getContext());
        musicListAdapter.setOnItemClick(new MusicListAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem data) {
                System.out.println("点击了："+position);
                System.out.println("点击了："+data.getTitle());
                // The dialog blocks further taps until the finally block dismisses it.
                progressDialog.show();
                // The detail request runs off the main thread; any UI change goes through
                // mainHandler.
                new Thread(()->{
                    try {
                        SongListItem songDetail = songDataService.itemDetail(data.getBvid());
                        List<SongListItem> pages = songDetail.getPages();
                        // A null part list means there is nothing to play. An empty list reaches
                        // pages.get(0) and throws, and the same catch reports both cases.
                        if(pages==null){
                            throw new Exception("找不到播放的子项噢");
                        }
                        // With two or more parts, the tapped row is marked expandable and given
                        // the part list, and the detail item plays from its first part. A single
                        // part plays the result list instead.
                        if(pages.size()>=2){
                            // 有分P，设置可下拉并选择分P播放
                            data.setExpendPages(true);
                            data.setPages(songDetail.getPages());
                            // 得到歌曲详情，播放
                            MyApplication.getInstance().playMusicItem(songDetail,0);
                        }
                        else{
                            // 只有一个选项，直接播放
                            dataList.get(position).setCid(pages.get(0).getCid());

                            SongListItem searchList = new SongListItem();
                            searchList.setPages(dataList);

                            MyApplication.getInstance().playMusicItem(searchList,position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mainHandler.post(()->{
                            ToastUtil.show("有点儿问题："+e.getMessage());
                        });
                    }finally {
                        // The finally block always closes the dialog and redraws the list, so a
                        // newly expanded row appears even after a failure.
                        mainHandler.post(()->{
                            progressDialog.dismiss();
                            musicListAdapter.notifyDataSetChanged();
                        });
                    }
                }).start();
            }

            @Override
            public void onClickChild(int position, SongListItem data, int parentPosition, SongListItem parentData) {
                // Tapping a part starts the player service, then broadcasts the parent item as
                // JSON plus the part's index under "qb_music_play_broadcast_action".
                MyApplication.getInstance().startMusicService();
                Intent intent = new Intent();
                intent.putExtra("data",JsonUtils.toJsonStr(parentData));
                intent.putExtra("position",position);
                intent.setAction("qb_music_play_broadcast_action");
                getActivity().sendBroadcast(intent);
            }

            @Override
            public void onClickDetail(int position, SongListItem data) {
                ShowMusicDetailEvent showMusicDetailEvent = new ShowMusicDetailEvent();
                showMusicDetailEvent.setSongListItem(data);
                EventBus.getDefault().post(showMusicDetailEvent);
            }
        });
        list_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A load happens only when a scroll comes to rest at the bottom, not during a
                // fling, and never after the last page or while a load is running.
                if(!nomore&&!isLoading&&newState==RecyclerView.SCROLL_STATE_IDLE&&ListViewUtils.isSlideToBottom(recyclerView)){
                    // 可以加载下页数据啦
                    loadMore();
                }
            }
        });
        list_view.setAdapter(musicListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list_view.setLayoutManager(layoutManager);
    }

    private void doSearch(String keywords){
        // Empty or blank queries do nothing, and the keywords are trimmed before use.
        if(keywords==null|| keywords.trim().isEmpty()){
            return;
        }
        String searchKeywords = keywords.trim();
        System.out.println("执行搜索："+searchKeywords);
        // If the dialog is already showing because a request is in flight, the new search is
        // dropped rather than queued.
        if(progressDialog.isShowing()){
            return;
        }
        progressDialog.show();
        // The reset puts page back to 1 and clears results and flags. Bumping searchTimes means a
        // loadMore still running for the old keywords throws its page away and leaves isLoading
        // and page alone.
        page = 1;
        dataList.clear();
        nomore = false;
        isLoading = false;
        searchTimes++;
        musicListAdapter.notifyDataSetChanged();
        this.searchKeywords = searchKeywords;
        new Thread(()->{
            try {
                // The lambda reads the searchKeywords field when it runs, not the local variable
                // of the same name.
                List<SongListItem> songListItems = songDataService.searchList(page, pageSize, this.searchKeywords);
                mainHandler.post(()->{
                    addDataList(songListItems);
                });
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(()->{
                    ToastUtil.show("肥肠报签，有点儿出错了："+e.getMessage());
                });
            }finally {
                progressDialog.dismiss();
            }
        }).start();
    }

    private void loadMore(){
        // With no keywords stored, no search has run yet, so there is nothing to page through.
        if(isLoading||searchKeywords==null || searchKeywords.trim().isEmpty()){
            return;
        }
        // The page number moves forward before the request is made; for example, after page 1,
        // page 2 is requested. If the request fails, it is stepped back to 1.
        page++;
        isLoading = true;
        // This captures which search this load belongs to, so the checks below can tell whether a
        // newer doSearch has started since.
        int loadSearch = searchTimes;
        new Thread(()->{
            try {
                List<SongListItem> songListItems = songDataService.searchList(page, pageSize, searchKeywords);
                mainHandler.post(()->{
                    // 新的搜索已经开始，丢弃这一页
                    if(loadSearch != searchTimes){
                        return;
                    }
                    addDataList(songListItems);
                    // A short page, for example 13 items against a pageSize of 20, means the
                    // results are exhausted.
                    if(songListItems.size()<pageSize){
                        // 判断没有更多数据了
                        nomore = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The failed page is asked for again on the next scroll to the bottom.
                if(loadSearch == searchTimes){
                    page--;
                }
                mainHandler.post(()->{
                    ToastUtil.show("肥肠报签，有点儿出错了："+e.getMessage());
                });
            }finally {
                // This is cleared even when the request fails, so scrolling to the bottom again
                // retries. A newer search pages on its own and is left alone.
                if(loadSearch == searchTimes){
                    isLoading = false;
                }
            }
        }).start();
    }

    private void addDataList(List<SongListItem> songListItems){
        if(songListItems!=null){
            dataList.addAll(songListItems);
            // After the first page, a total under pageSize means that page was short; for example,
            // 7 results set nomore. After later pages the total is at least pageSize, so only
            // loadMore's own check can end paging.
            if(dataList.size()<pageSize){
                nomore = true;
            }
            musicListAdapter.notifyDataSetChanged();
        }
    }

    private void closeKeyboard(){
        // The keyboard is hidden using the search field's window token.
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edit_search.getWindowToken(),0);
    }

    /**
     * For the init action, when an item is playing, the list is redrawn and the mini player is
     * filled with its title and cover. Other actions are ignored.
     */
    public void notifyPlayState(String action,Context context,Intent intent){
        switch (action){
            case "MusicPlayStateReceiver.init":
                // 初始化播放器
                if(MusicPlayerService.playItem!=null){
                    // 设置列表状态播放状态
                    musicListAdapter.notifyDataSetChanged();
                    String title = MusicPlayerService.playItem.getTitle();
                    String pic = MusicPlayerService.playItem.getPic();
                    text_music_name.setText(title);
                    if(pic!=null){
                        // A cover URL starting with // has no scheme, so http: is added in front
                        // before Glide loads it.
                        if(pic.startsWith("//")){
                            pic = "http:"+pic;
                        }
                        Glide.with(getContext()).load(pic).into(img_mini_poster);
                    }
                }
                break;
            default:
                break;
        }
    }
}
