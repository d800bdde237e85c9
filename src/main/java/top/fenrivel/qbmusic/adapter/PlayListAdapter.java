/*
 * Binds the play queue as plain rows of title and author, showing the song now playing in green by
 * matching its cid to the static MusicPlayerService.playItem. A tap colours the row at once and
 * passes its position and item to OnItemClick. setmDataList swaps the list but does not notify, so
 * the caller must notify the adapter for the rows to refresh.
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

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.MyViewHolder> {
    private List<SongListItem> mDataList;
    private int defaultTextColor = Color.parseColor("#000000");
    private int selectedTextColor = Color.parseColor("#2ecc71");//可以改为其他颜色
    private OnItemClick onItemClick;

    public PlayListAdapter(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }

    public void setmDataList(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final SongListItem data = mDataList.get(position);
        holder.item_view.setOnClickListener(v -> {
            // Green is applied on tap without waiting for the player; the row that was green
            // before changes only when it is bound again.
            holder.name.setTextColor(selectedTextColor);
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position, songListItem);
            }
        });
        // Both branches set a colour, so a recycled holder drops the last item's highlight.
        if (getIsSelect(position, data)){
            holder.name.setTextColor(selectedTextColor);
        }else{
            holder.name.setTextColor(defaultTextColor);
        }
        // fromHtml strips any markup from the title and leaves only its text.
        holder.name.setText(Html.fromHtml(data.getTitle()).toString());
        holder.author.setText(data.getAuthor());
    }

    /**
     * Matches on cid, so only the exact playing item is green; a null cid on the item or no
     * playing item leaves the row black.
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
        void onClickChild(int childPosition, SongListItem childItem, int parentPosition, SongListItem parentItem);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        View item_view;
        TextView name, author;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            name = itemView.findViewById(R.id.text_music_name);
            author = itemView.findViewById(R.id.author);
        }
    }


}
