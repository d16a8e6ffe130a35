package com.obsarel.ppycrm;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of Bluetooth devices, each showing the name (the address when the name is null). A tap
 * reports the row's position.
 */
public class SelectBtAdapter extends RecyclerView.Adapter<SelectBtAdapter.Holder> {
    private List<BluetoothDevice> list = new ArrayList<>();
    private OnItemClickListener listener;

    public void setList(List<BluetoothDevice> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bt_dialog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BluetoothDevice device = list.get(position);
        String name = device.getName();
        holder.tvContent.setText(name != null ? name : device.getAddress());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(this, v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(SelectBtAdapter adapter, View view, int position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView tvContent;

        Holder(View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
