/*
 * Shows each QrCode in the shared list as an item_qrcode row with the name, the reason and the two
 * time strings. Taps on the QR icon or the delete text go to OnQrCodeClickCallBack with the row's
 * current position and item. The adapter never changes the list itself; the fragment that owns it
 * edits the list and then notifies.
 */
package com.brirolor.wirelesstalk.page.visitor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.ui.loadmoreview.ui.LoadMoreRecycleAdapter;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.QrCode;

import java.util.List;

/**
 * 访客二维码列表
 */
public class QrCodeAdapter extends LoadMoreRecycleAdapter<QrCodeAdapter.ViewHolder> {

    private List<QrCode> qrCodeList;
    private OnQrCodeClickCallBack callBack;

    /**
     * The list is kept by reference: the fragment refills or shrinks it and then notifies.
     */
    public QrCodeAdapter(List<QrCode> list, OnQrCodeClickCallBack callBack) {
        super(list, false);
        this.qrCodeList = list;
        this.callBack = callBack;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qrcode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindMViewHolder(final ViewHolder holder, int position) {
        QrCode bean = qrCodeList.get(position);
        holder.tvName.setText(bean.getVisitorName());
        // A null reason gives the TextView empty text.
        holder.tvReason.setText(bean.getVisitorReason());
        // Both times already hold display text, rewritten by the fragment.
        holder.tvStartTime.setText(bean.getEffectiveTime());
        holder.tvEndTime.setText(bean.getExpirationTime());

        // The position is read at click time, since rows below a removed one are not rebound.
        holder.imvQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped. For example, after row 1 of 3 is
                // deleted, the old row 2 reports 1, which matches its new index in the list.
                int pos = holder.getBindingAdapterPosition();
                callBack.onClickQrCodeIcon(pos, qrCodeList.get(pos));
            }
        });
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                // Uses the same lookup as the icon tap, so delete receives the item at the row's
                // present index, which the fragment can remove before notifying.
                callBack.onClickDelete(pos, qrCodeList.get(pos));
            }
        });
    }

    /**
     * Looks up its six views once per inflated row, so binding only sets their contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvReason;
        private TextView tvStartTime;
        private TextView tvEndTime;
        private ImageView imvQrCode;
        private TextView tvDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvReason = itemView.findViewById(R.id.tvReason);
            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            tvEndTime = itemView.findViewById(R.id.tvEndTime);
            imvQrCode = itemView.findViewById(R.id.imvQrCode);
            tvDelete = itemView.findViewById(R.id.tvDelete);
        }
    }

    /**
     * Both methods pass the position along with the item, so the owner can change the list and
     * notify that exact row.
     */
    public interface OnQrCodeClickCallBack {
        void onClickDelete(int position, QrCode bean);

        void onClickQrCodeIcon(int position, QrCode bean);
    }
}
