/*
 * Shows songs as a numbered list with a checkbox per row, and keeps the checked rows as a set of
 * positions that starts with every row checked. Tapping a row toggles its position in the set,
 * rebinds all rows so each checkbox matches the set, then reports the tap through OnItemClick.
 * Ticking the checkbox itself updates the set without a rebind. Callers read the result from
 * getCheckedSets.
 */
package top.fenrivel.qbmusic.adapter;

import android.graphics.Color;
import android.text.Html;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.entity.SongListItem;

public class MultiLikeAdapter extends RecyclerView.Adapter<MultiLikeAdapter.MyViewHolder> {
    private List<SongListItem> mDataList;
    private int defaultTextColor = Color.parseColor("#000000");
    private int selectedTextColor = Color.parseColor("#2ecc71");//可以改为其他颜色
    private OnItemClick onItemClick;
    /**
     * Holds list indexes, not items; a row counts as checked exactly when its position is in this
     * set.
     */
    private Set<Integer> checkedSets;

    public MultiLikeAdapter(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
        this.checkedSets = new ArraySet<>();
        // A null list adds nothing, so the set starts empty; a list of three songs starts the set
        // as {0, 1, 2}.
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                checkedSets.add(i);
            }
        }
    }

    public void setmDataList(List<SongListItem> mDataList) {
        this.mDataList = mDataList;
    }

    /**
     * Returns the field itself, so later taps change the set the caller already holds.
     */
    public Set<Integer> getCheckedSets() {
        return checkedSets;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final SongListItem data = mDataList.get(position);
        holder.item_view.setOnClickListener(v -> {
            if (getIsSelect(position, data)) {
                checkedSets.remove(position);
            }else{
                checkedSets.add(position);
            }
            // Rebinding every row is what moves the checkbox to the new state, since the click
            // handler never touches the checkbox directly.
            notifyDataSetChanged();
            SongListItem songListItem = mDataList.get(position);
            if (onItemClick != null) {
                onItemClick.onClick(position, songListItem);
            }
        });
        // This listener is replaced before setChecked below, so when a reused holder's checkbox
        // changes, the change is written to this row's position and not to the position the holder
        // showed before.
        holder.checkbox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                checkedSets.add(position);
            }else{
                checkedSets.remove(position);
            }
        });


        if (getIsSelect(position, data)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }

        // The title may hold HTML markup; fromHtml parses it and toString keeps only the plain
        // text.
        holder.name.setText(Html.fromHtml(data.getTitle()).toString());
        holder.author.setText(data.getAuthor());
        // Shown numbering starts at 1, so position 0 displays "1".
        holder.text_index.setText((position + 1) + "");


    }

    private boolean getIsSelect(int position,SongListItem item){
        return checkedSets.contains(position);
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
        TextView name, author;
        TextView text_index;
        CheckBox checkbox;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            item_view = itemView.findViewById(R.id.item_view);
            name = itemView.findViewById(R.id.text_music_name);
            author = itemView.findViewById(R.id.author);
            text_index = itemView.findViewById(R.id.text_index);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }


}
