/*
 * Shows one lyric line per row, coloring the row at currentLrcIndex green and the rest light grey.
 * The caller sets the index and then notifies the adapter to move the highlight. The OnItemClick
 * listener is stored but not attached to any row here.
 */
package top.fenrivel.qbmusic.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.entity.DownloadBean;
import top.fenrivel.qbmusic.entity.LrcLine;

public class LrcListAdapter extends RecyclerView.Adapter<LrcListAdapter.MyViewHolder> {
    private List<LrcLine> mDataList;
    private int defaultTextColor = Color.parseColor("#dddddd");
    private int selectedTextColor = Color.parseColor("#2ecc71");
    private OnItemClick onItemClick;
    // 当前歌词位置
    private Integer currentLrcIndex;

    public interface OnItemClick{
        void onClick(int position, DownloadBean downloadBean);
        void onLongClick(int position, DownloadBean downloadBean);
    }

    public LrcListAdapter(List<LrcLine> list){
        this.mDataList = list;
    }

    public void setmDataList(List<LrcLine> list){
        this.mDataList = list;
    }

    /**
     * Only stored; the highlight moves at the next bind, so a notify call must follow.
     */
    public void setCurrentLrcIndex(Integer currentLrcIndex) {
        this.currentLrcIndex = currentLrcIndex;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.lrc_list_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        LrcLine lrcLine = mDataList.get(position);
        String lyric = lrcLine.getLyric();
        holder.text_lrc.setText(lyric);

        // The Integer is unboxed for this comparison, so a null currentLrcIndex throws
        // NullPointerException here; with index 3, only row 3 turns green.
        if (position == currentLrcIndex){
            holder.text_lrc.setTextColor(selectedTextColor);
        }else{
            holder.text_lrc.setTextColor(defaultTextColor);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so no line is bound until data arrives.
        return mDataList != null ? mDataList.size() : 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView text_lrc;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            text_lrc = itemView.findViewById(R.id.text_lrc);
        }

    }
}
