/*
 * Binds a list of entrance machines into rows that show each machine's name and number, and
 * reports the position of a tapped row to a callback. The adapter keeps a reference to the
 * caller's own list, not a copy. The caller refreshes the rows by changing that list and notifying
 * the adapter, and it looks up the tapped machine in that same list.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.ui.loadmoreview.ui.LoadMoreRecycleAdapter;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.wirelesstalk.R;

import java.util.List;

public class ReplaceDeviceAdapter extends LoadMoreRecycleAdapter<ReplaceDeviceAdapter.ViewHolder> {

    /**
     * 数据源
     */
    private List<EntranceMachine> machineList;
    /**
     * 选择回调
     */
    private OnSelectCallBack onSelectCallBack;

    public ReplaceDeviceAdapter(@NonNull List<EntranceMachine> datas, OnSelectCallBack onSelectCallBack) {
        super(datas, false);
        this.machineList = datas;
        this.onSelectCallBack = onSelectCallBack;
    }

    @Override
    public int getItemType(int position) {
        // Every row uses the one item_device_replace layout, so a single view type covers all
        // positions.
        return 0;
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_replace, parent, false));
    }

    @Override
    public void onBindMViewHolder(ViewHolder holder, final int position) {
        EntranceMachine machine = machineList.get(position);
        holder.tvName.setText(machine.getName());
        holder.tvSnCode.setText(machine.getNum());
        holder.vgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position the row was bound with. The callback owner indexes its own
                // list with it, which matches machineList because both refer to the same list
                // object.
                onSelectCallBack.onSelected(position);
            }
        });
    }

    /**
     * 设备选择回调
     */
    public interface OnSelectCallBack{
        void onSelected(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvSnCode;
        private ViewGroup vgItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvSnCode = itemView.findViewById(R.id.tvSnCode);
            vgItem = itemView.findViewById(R.id.vgItem);
        }
    }
}
