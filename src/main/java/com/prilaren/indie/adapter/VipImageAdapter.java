/*
 * Feeds a horizontal strip of subscription preview images, each with a tip caption. Items are
 * added with `addImage`, and `getItemCount` reports a fixed 1000 rows whenever at least one item
 * exists. Each row picks its item by wrapping the position around the item list, so the same
 * images repeat.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ryzenrise.indie.cn.R;

import java.util.ArrayList;
import java.util.List;

public class VipImageAdapter extends RecyclerView.Adapter {

    public class VipImageItem {
        public int resId;
        public String tip;
    }

    /**
     * Starts empty; `addImage` appends to it without notifying the adapter.
     */
    private List<VipImageItem> items = new ArrayList<>(6);

    public void addImage(int resId, String tip) {

        VipImageItem item = new VipImageItem();
        item.resId = resId;
        item.tip = tip;
        items.add(item);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_image,parent,false);
        return new VipImageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final VipImageHolder vipImageHolder = (VipImageHolder) holder;
        // The position wraps around the items; for example, with 3 items, row 7 shows item 1.
        vipImageHolder.bind(position, items.get(position % items.size()));
    }

    /**
     * With 3 items, the 1000 rows cycle through them about 333 times. With no items, the count is
     * 0, so `onBindViewHolder` never runs the modulo on an empty list.
     */
    @Override
    public int getItemCount() {
        // a large fixed count so the images appear to scroll endlessly
        return items != null && items.size() > 0 ? 1000 : 0;
    }

    class VipImageHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView tipLabel;

        public VipImageHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_show);
            tipLabel = itemView.findViewById(R.id.tv_tip);
        }

        public void bind(int position,VipImageItem item) {
            imageView.setImageResource(item.resId);
            tipLabel.setText(item.tip);
        }
    }

}
