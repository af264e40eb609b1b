/*
 * Binds each EntranceMachine in a list owned by the caller to a row showing its name, an offline
 * marker, and unlock and call buttons. The button icons and text colours switch between an active
 * style and grey depending on whether the machine is online. Taps are passed to the
 * OnSelectMachineCallBack given by the owner, which does the actual unlock or call. The adapter
 * keeps only the list reference and the callback, so the owner must change the list in place and
 * notify.
 */
package com.brirolor.wirelesstalk.page.home.device;

import android.graphics.Color;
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

public class HomeDeviceAdapter extends LoadMoreRecycleAdapter<HomeDeviceAdapter.ViewHolder> {
    private List<EntranceMachine> machineList;
    private OnSelectMachineCallBack onSelectMachineCallBack;

    /**
     * Keeps the caller's list by reference, so the owner's edits show up on the next bind. The
     * callback must not be null, because the click handlers call it without a check.
     */
    public HomeDeviceAdapter(List<EntranceMachine> machineList, OnSelectMachineCallBack onSelectMachineCallBack) {
        super(machineList, false);
        this.machineList = machineList;
        this.onSelectMachineCallBack = onSelectMachineCallBack;
    }

    public interface OnSelectMachineCallBack {
        /**
         * 处理解锁事件
         */
        void onUnlock(EntranceMachine machine);

        /**
         * 处理呼叫事件
         */
        void onCall(EntranceMachine machine);
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindMViewHolder(ViewHolder holder, int position) {
        // The machine is read from the shared list at bind time, so each position shows whatever
        // that list holds when the row is bound.
        EntranceMachine machine = machineList.get(position);
        holder.tvName.setText(machine.getName());

        // The offline marker shows only when isOnline is false. The door-not-closed marker is
        // hidden on every row.
        holder.imvOffline.setVisibility(machine.isOnline() ? View.GONE : View.VISIBLE);
        holder.imvDoorNoClose.setVisibility(View.GONE);

        // Online machines get the active icons with the blue unlock and orange call text; offline
        // machines get the grey icons and the grey text colour on both buttons.
        holder.imvUnlock.setImageResource(machine.isOnline() ? R.drawable.ic_unlock_y : R.drawable.ic_unlock_n);
        holder.tvUnlock.setTextColor(machine.isOnline() ? Color.parseColor("#1677FF") : Color.parseColor("#C4C6CB"));
        holder.imvCall.setImageResource(machine.isOnline() ? R.drawable.ic_monitoring_y : R.drawable.ic_monitoring_n);
        holder.tvCall.setTextColor(machine.isOnline() ? Color.parseColor("#FE6C55") : Color.parseColor("#C4C6CB"));
        // Listeners are set again on each bind, so a recycled row reports the machine now bound to
        // it. They fire whatever the machine's online state.
        holder.vgUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectMachineCallBack.onUnlock(machine);
            }
        });
        holder.vgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectMachineCallBack.onCall(machine);
            }
        });
    }

    @Override
    public int getItemType(int position) {
        // Every row uses the same view type, so one layout serves all machines.
        return 0;
    }

    /**
     * Finds each child view once per inflated row, so binding does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView imvOffline;
        private ImageView imvDoorNoClose;
        private ViewGroup vgUnlock;
        private ImageView imvUnlock;
        private TextView tvUnlock;
        private ViewGroup vgCall;
        private ImageView imvCall;
        private TextView tvCall;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            imvOffline = itemView.findViewById(R.id.imvOffline);
            imvDoorNoClose = itemView.findViewById(R.id.imvDoorNoClose);
            vgUnlock = itemView.findViewById(R.id.vgUnlock);
            imvUnlock = itemView.findViewById(R.id.imvUnlock);
            tvUnlock = itemView.findViewById(R.id.tvUnlock);
            vgCall = itemView.findViewById(R.id.vgCall);
            imvCall = itemView.findViewById(R.id.imvCall);
            tvCall = itemView.findViewById(R.id.tvCall);
        }
    }
}
