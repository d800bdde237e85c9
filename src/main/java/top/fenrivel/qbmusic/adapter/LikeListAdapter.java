/*
 * Adapter for the liked-songs list. Each row shows the title with HTML removed, the author and a
 * 1-based index. The title is green when the row's cid equals the cid of
 * MusicPlayerService.playItem and white otherwise. Row taps, the detail button and long presses
 * are forwarded to the registered OnItemClick with the row's position and item.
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

public class LikeListAdapter extends RecyclerView.Adapter<LikeListAdapter.MyViewHolder> {
    private List<SongListItem> mDataList;
    private int defaultTextColor = Color.parseColor("#ffffff");
    private int selectedTextColor = Color.parseColor("#2ecc71");
    private OnItemClick onItemClick;

    public interface OnItemClick{
        void onClick(int position, SongListItem songListItem);
        void onClickChild(int position, SongListItem songListItem,int childPosition, SongListItem childitem);
        void onLongClick(int position,SongListItem songListItem);
        void onClickDetail(int position,SongListItem songListItem);
    }
    public LikeListAdapter(List<SongListItem> list){
        this.mDataList = list;
    }

    /**
     * Replaces the list reference only; a notify call is still needed for the rows to change.
     */
    public void setmDataList(List<SongListItem> list){
        this.mDataList = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.like_list_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        SongListItem data = mDataList.get(position);

        // 设置点击事件
        holder.item_view.setOnClickListener((v)->{
            // Colors the tapped title at once, before any rebind; the row highlighted earlier
            // stays green until the caller notifies the adapter.
            holder.name.setTextColor(selectedTextColor);
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position,songListItem);
            }
        });
        holder.bt_detail.setOnClickListener((v)->{
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClickDetail(position,songListItem);
            }
        });
        holder.item_view.setOnLongClickListener((v)->{
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null){
                onItemClick.onLongClick(position,songListItem);
            }
            // Returning false leaves the long press unconsumed, so lifting the finger also
            // delivers the row click.
            return false;
        });

        // Both branches set a color, so a recycled view never keeps the highlight of the song it
        // showed before.
        if (getIsSelect(position,data)){
            holder.name.setTextColor(selectedTextColor);
        }else{
            holder.name.setTextColor(defaultTextColor);
        }

        // Html.fromHtml drops tags and decodes entities before display: "<b>A &amp; B</b>" is
        // shown as "A & B".
        holder.name.setText(Html.fromHtml(data.getTitle()).toString());
        holder.author.setText(data.getAuthor());
        holder.text_index.setText((position + 1) + "");
    }

    /**
     * True only when a song is playing and this item's non-null cid equals its cid via equals; a
     * null item, a null cid or no play item all give false.
     */
    private boolean getIsSelect(int position,SongListItem item){
        if (MusicPlayerService.playItem != null){
            if (item != null && item.getCid() != null  && item.getCid().equals(MusicPlayerService.playItem.getCid())){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return mDataList != null ? mDataList.size() : 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder  {
        View item_view;
        TextView name;
        TextView author;
        TextView text_index;
        View bt_detail;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            bt_detail = itemView.findViewById(R.id.bt_detail);
            name = itemView.findViewById(R.id.text_music_name);
            author = itemView.findViewById(R.id.author);
            text_index = itemView.findViewById(R.id.text_index);
        }

    }
}
