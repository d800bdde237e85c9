/*
 * RecyclerView adapter over DownloadBean rows showing file name, 1-based index, state text or live
 * percent, size in megabytes and a finished icon. The caller pushes the active download's cid and
 * progress through the setters and must then notify the adapter, since binding is the only place
 * they are read. Taps and long presses are forwarded to the registered OnItemClick with the row's
 * position and bean.
 */
package top.fenrivel.qbmusic.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.List;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.entity.DownloadBean;
import top.fenrivel.qbmusic.enums.DownloadState;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.MyViewHolder> {
    private List<DownloadBean> mDataList;
    private int defaultTextColor = Color.parseColor("#000000");
    private int selectedTextColor = Color.parseColor("#2ecc71");
    private OnItemClick onItemClick;
    // 当前正在下载的标记
    private Integer currentDownloadCid;
    /**
     * Percent for the active download; while it or currentDownloadCid is null, every row shows its
     * state text instead.
     */
    private Integer currentDownloadProgress;

    public interface OnItemClick{
        void onClick(int position, DownloadBean downloadBean);
        void onLongClick(int position, DownloadBean downloadBean);
    }
    public DownloadListAdapter(List<DownloadBean> list){
        this.mDataList = list;
    }

    /**
     * Swaps the list reference without notifying; the caller must call a notify method for rows to
     * change.
     */
    public void setmDataList(List<DownloadBean> list){
        this.mDataList = list;
    }

    public void setCurrentDownloadCid(Integer currentDownloadCid) {
        this.currentDownloadCid = currentDownloadCid;
    }

    public void setCurrentDownloadProgress(Integer currentDownloadProgress) {
        this.currentDownloadProgress = currentDownloadProgress;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DownloadBean data = mDataList.get(position);

        // 设置点击事件
        holder.item_view.setOnClickListener((v)->{
            // Looks the bean up again at click time using the position captured when the row was
            // bound.
            DownloadBean downloadBean = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position,downloadBean);
            }
        });
        holder.item_view.setOnLongClickListener((v)->{
            DownloadBean downloadBean = mDataList.get(position);
            if (onItemClick != null){
                onItemClick.onLongClick(position,downloadBean);
            }
            // Returning true consumes the long press, so lifting the finger delivers no click.
            return true;
        });

        holder.text_file_name.setText(data.getFileName());
        holder.text_index.setText((position + 1) + "");

        // 设置状态
        if (data.getState() != null) {
            // The state is stored as a numeric string; parseInt throws NumberFormatException for
            // anything else.
            int state = Integer.parseInt(data.getState());
            String formatText = DownloadState.formatText(state);
            // An in-progress row shows the live percent only if its string cid equals
            // currentDownloadCid as text. For example, 123 matches "123".
            if (state == DownloadState.DOWNLOADING && data.getCid() != null && currentDownloadCid != null && currentDownloadProgress != null && data.getCid().equals(currentDownloadCid + "")) {
                holder.progress_state.setText(currentDownloadProgress + "%");
            } else {
                holder.progress_state.setText(formatText);
            }
        }
        // 设置文件大小
        if (data.getSize() != null) {
            // size holds bytes as a string and is scaled to megabytes rounded down: "1500000"
            // gives 1500000 / 1024 / 1024 = 1.4305 and shows "1.43m", while "5242880" shows
            // "5.00m".
            holder.file_size.setText(BigDecimal.valueOf(Integer.parseInt(data.getSize()) * 1.0f / 1024f / 1024f).setScale(2, BigDecimal.ROUND_DOWN) + "m");
        }
        // 根据下载状态设置是否显示下载完成的图标
        if (data.getState() != null && data.getState().equals("2")) {
            // 显示下载完的图标
            holder.icon_downloaded.setVisibility(View.VISIBLE);
        } else {
            holder.icon_downloaded.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so binding is never reached without data.
        return mDataList != null ? mDataList.size() : 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Caches the row's child views once per inflated layout so binding does not search the tree
     * again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder  {
        View item_view;
        TextView text_file_name;
        TextView author;
        TextView text_index;
        TextView progress_state;
        TextView file_size;
        View icon_downloaded;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            text_file_name = itemView.findViewById(R.id.text_file_name);
            author = itemView.findViewById(R.id.author);
            text_index = itemView.findViewById(R.id.text_index);
            progress_state = itemView.findViewById(R.id.progress_state);
            file_size = itemView.findViewById(R.id.file_size);
            icon_downloaded = itemView.findViewById(R.id.icon_downloaded);
        }

    }
}
