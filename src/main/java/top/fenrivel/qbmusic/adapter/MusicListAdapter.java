/*
 * Binds song rows with title, author, duration, play count and cover, plus a horizontal strip of
 * the song's pages driven by a nested MusicPagesItemAdapter that is shown only when the item is
 * expanded. The playing song, read from the static MusicPlayerService.playItem, is coloured green
 * by comparing bvid values. Row, cover, detail button, long press and page taps all go to the one
 * OnItemClick, which must be set for taps to do anything. Covers load only after setContext has
 * been called.
 */
package top.fenrivel.qbmusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.TextUtils;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MyViewHolder> {
    private List<SongListItem> mDataList;
    /**
     * Used only for Glide; while it is null, cover images are not loaded.
     */
    private Context context;
    private int defaultTextColor = Color.parseColor("#ffffff");
    private int selectedTextColor = Color.parseColor("#2ecc71");//可以改为其他颜色
    private OnItemClick onItemClick;

    public MusicListAdapter(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void setmDataList(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final SongListItem data = mDataList.get(position);
        // The child adapter is set again whenever the bound item's pages are not the ones it shows,
        // so a reused view holder never keeps another item's pages, position or item.
        if (holder.pages_list.getTag() != data.getPages()) {
            holder.pages_list.setTag(data.getPages());
            // Clearing first means that an item whose pages are null shows no strip left over from
            // the holder's previous item. The tag check compares references, so a different list
            // object with the same pages still rebuilds the child adapter.
            holder.pages_list.setAdapter(null);
            if (data.getPages() != null) {
                holder.pages_list.setAdapter(new MusicPagesItemAdapter(data.getPages(), (childPosition, childItem) -> {
                    if (onItemClick != null) {
                        // The page tap carries both the page and its parent row, so the listener
                        // can tell which song the page belongs to.
                        onItemClick.onClickChild(childPosition, childItem, position, data);
                    }
                    // After reporting, the strip scrolls so the tapped page is in view.
                    holder.pages_list.scrollToPosition(childPosition);
                }));
            }
        }
        // getExpendPages is a Boolean; null counts as collapsed, so the strip is hidden.
        if (data.getExpendPages() != null && data.getExpendPages()) {
            holder.pages_box.setVisibility(View.VISIBLE);
        } else {
            holder.pages_box.setVisibility(View.GONE);
        }

        holder.item_view.setOnClickListener(v -> {
            // The tapped row turns green at once, and other rows keep their colour until they are
            // bound again.
            holder.name.setTextColor(selectedTextColor);
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position, songListItem);
            }
        });
        // Tapping the cover does the same as tapping the row.
        holder.img_cover_box.setOnClickListener(v -> {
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

        holder.name.setText(Html.fromHtml(data.getTitle()).toString());
        holder.text_duration.setText(data.getDurationStr());
        holder.author.setText(data.getAuthor());
        // intValue narrows the play count to an int before it is formatted.
        holder.play_num.setText(TextUtils.formatNumber(data.getPlay().intValue()));
        if (context != null) {
            String pic = data.getPic();
            if (pic!=null && pic.startsWith("//")){
                pic = "http:" + pic;
            }
            Glide.with(context).load(pic).into(holder.img_cover);
        }
        // The detail button and the long press below both go to onClickDetail.
        holder.bt_detail.setOnClickListener(v -> {
            if (onItemClick != null) {
                onItemClick.onClickDetail(position, data);
            }
        });
        // Returning true consumes the long press, so lifting the finger does not also run the row's
        // click listener.
        holder.item_view.setOnLongClickListener(v -> {
            if (onItemClick != null) {
                onItemClick.onClickDetail(position, data);
            }
            return true;
        });


    }

    /**
     * Matches on bvid, so the row is green while any item with the same bvid plays; the page strip
     * compares cid instead to pick out the single page. A null playItem or a null bvid leaves the
     * row white.
     */
    private boolean getIsSelect(int position,SongListItem item){
        return MusicPlayerService.playItem !=null && item != null && item.getBvid() != null && item.getBvid().equals(MusicPlayerService.playItem.getBvid());
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * onClick serves row and cover taps, onClickChild serves a page tap, and onClickDetail serves
     * the detail button and the long press.
     */
    public interface OnItemClick{
        void onClick(int position, SongListItem item);
        void onClickChild(int childPosition, SongListItem childItem, int parentPosition, SongListItem parentItem);
        void onClickDetail(int position, SongListItem item);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        View item_view;
        View pages_box, img_cover_box;
        TextView name, author, play_num;
        ImageView img_cover;
        View bt_detail;
        TextView text_duration;
        RecyclerView pages_list;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            pages_box = itemView.findViewById(R.id.pages_box);
            img_cover_box = itemView.findViewById(R.id.img_cover_box);
            name = itemView.findViewById(R.id.text_music_name);
            author = itemView.findViewById(R.id.author);
            play_num = itemView.findViewById(R.id.play_num);
            img_cover = itemView.findViewById(R.id.img_cover);
            bt_detail = itemView.findViewById(R.id.bt_detail);
            text_duration = itemView.findViewById(R.id.text_duration);
            pages_list = itemView.findViewById(R.id.pages_list);

            // Set once per holder so pages run sideways; the strip keeps this manager when its
            // adapter is swapped during binding.
            LinearLayoutManager layoutManager=new LinearLayoutManager(itemView.getContext(),RecyclerView.HORIZONTAL,false);

            pages_list.setLayoutManager(layoutManager);
        }
    }


}
