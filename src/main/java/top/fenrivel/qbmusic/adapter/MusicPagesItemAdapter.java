/*
 * Lists a song's pages as a row of titles and serves as the nested strip inside MusicListAdapter
 * rows. A page's title turns green when its cid equals the cid of the static
 * MusicPlayerService.playItem, and grey otherwise. A tap is reported through OnItemClick with the
 * page's position and item.
 */
package top.fenrivel.qbmusic.adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.service.MusicPlayerService;

public class MusicPagesItemAdapter extends RecyclerView.Adapter<MusicPagesItemAdapter.MyViewHolder> {
    private List<SongListItem> mDataList;
    private int defaultTextColor = Color.parseColor("#999999");
    private int selectedTextColor = Color.parseColor("#2ecc71");//可以改为其他颜色
    private OnItemClick onItemClick;

    /**
     * With this form, taps do nothing until setOnItemClick supplies a listener.
     */
    public MusicPagesItemAdapter(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }
    /**
     * MusicListAdapter uses this form, passing a lambda that forwards the tap with the parent row
     * and then scrolls the strip.
     */
    public MusicPagesItemAdapter(List<SongListItem> mDataList, OnItemClick onItemClick) {
        this.mDataList = mDataList;
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_pages_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final SongListItem data = mDataList.get(position);
        holder.item_view.setOnClickListener(v -> {
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position, songListItem);
            }
        });
        // The colour is set again on every bind, so a reused holder never keeps a previous page's
        // green.
        if (getIsSelect(position, data)){
            holder.text_music_name.setTextColor(selectedTextColor);
        }else{
            holder.text_music_name.setTextColor(defaultTextColor);
        }
        // fromHtml strips any markup from the title and leaves only its text.
        holder.text_music_name.setText(Html.fromHtml(data.getTitle()).toString());

    }

    /**
     * Only cid is compared, and position is not used; a null cid or no playing item leaves the
     * title grey.
     */
    private boolean getIsSelect(int position, SongListItem item){
        return MusicPlayerService.playItem !=null && item != null && item.getCid() != null && item.getCid().equals(MusicPlayerService.playItem.getCid());
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public interface OnItemClick{
        void onClick(int position, SongListItem item);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        View item_view;
        TextView text_music_name;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            text_music_name = itemView.findViewById(R.id.text_music_name);
        }
    }


}
