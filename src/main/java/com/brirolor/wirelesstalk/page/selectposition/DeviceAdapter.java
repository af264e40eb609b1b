/*
 * Shows a list of entrance machines, each row with its name and a mark that is visible only while
 * the machine is flagged selected. The adapter binds rows straight from the list it was given, so
 * the owner of that list changes rows by editing it and then calling a notify method. A tap on a
 * row is only reported by position through the callback, and the callback's owner decides what to
 * toggle and refresh.
 */
package com.brirolor.wirelesstalk.page.selectposition;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.ui.loadmoreview.ui.LoadMoreRecycleAdapter;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.wirelesstalk.R;

import java.util.List;

/**
 * 选择点位时选择设备的列表
 */
public class DeviceAdapter extends LoadMoreRecycleAdapter<DeviceAdapter.ViewHolder> {

    /**
     * The same list object passed to the constructor, so the caller's later in-place edits are
     * what gets bound.
     */
    private List<EntranceMachine> machineList;
    private OnSelectCallBack onSelectCallBack;

    public DeviceAdapter(List<EntranceMachine> list, OnSelectCallBack onSelectCallBack) {
        super(list, false);
        this.machineList = list;
        this.onSelectCallBack = onSelectCallBack;
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_selectposition, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindMViewHolder(ViewHolder holder, final int position) {
        EntranceMachine machine = machineList.get(position);
        holder.tvName.setText(machine.getName());
        // GONE rather than INVISIBLE, so the hidden mark gives up its space in the row.
        holder.imvSelect.setVisibility(machine.isSelected() ? View.VISIBLE : View.GONE);

        holder.vgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the tap; the selected flag is changed by the callback's owner,
                // which must then redraw the row.
                onSelectCallBack.onSelected(position);
            }
        });
    }

    @Override
    public int getItemType(int position) {
        // Every position uses one row type.
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView imvSelect;
        private ViewGroup vgItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            imvSelect = itemView.findViewById(R.id.imvSelect);
            vgItem = itemView.findViewById(R.id.vgItem);
        }
    }

    public interface OnSelectCallBack {
        public void onSelected(int position);
    }
}
