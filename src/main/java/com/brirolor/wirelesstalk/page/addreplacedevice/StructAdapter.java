/*
 * Shows project structures as a list of names and passes the position of a tapped row to a
 * callback. The owner uses that position to index the same list it passed in. There is a single
 * row type, and each bind reattaches the click listener to the row's clickable container.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.ui.loadmoreview.ui.LoadMoreRecycleAdapter;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.ProjectStruct;

import java.util.List;

/**
 * 楼栋朵拉列表Adapter
 */
public class StructAdapter extends LoadMoreRecycleAdapter<StructAdapter.ViewHolder> {

    /**
     * 数据源
     */
    private List<ProjectStruct> projectStructList;
    /**
     * 选择回调
     */
    private OnSelectCallBack onSelectCallBack;

    public StructAdapter(@NonNull List<ProjectStruct> datas, OnSelectCallBack onSelectCallBack) {
        super(datas, false);
        this.projectStructList = datas;
        this.onSelectCallBack = onSelectCallBack;
    }

    @Override
    public int getItemType(int position) {
        // Only the item_struct layout is used, so every position reports type 0.
        return 0;
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_struct, parent, false));
    }

    @Override
    public void onBindMViewHolder(ViewHolder holder, final int position) {
        ProjectStruct struct = projectStructList.get(position);
        holder.tvName.setText(struct.getName());
        holder.vgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the bound position. The listener is replaced on each bind, so a recycled
                // holder reports the row it currently shows.
                onSelectCallBack.onSelected(position);
            }
        });

    }

    public interface OnSelectCallBack{
        void onSelected(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ViewGroup vgItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            vgItem = itemView.findViewById(R.id.vgItem);
        }
    }
}
