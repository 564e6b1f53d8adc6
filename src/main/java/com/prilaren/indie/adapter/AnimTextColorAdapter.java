/*
 * Shows a horizontal list of text color swatches and tracks which one is selected, using the
 * `selectedPosition` and `selectListener` inherited from the base adapter. `setColors` replaces
 * the list and redraws every row. Selection changes two ways: from code through
 * `setSelectedColor`, which matches by id, or from a row tap. Both paths move `selectedPosition`
 * and redraw only the old and new rows. Each bind reads `selectedPosition` to decide whether that
 * row shows its checkmark.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.util.ScreenUtils;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class AnimTextColorAdapter extends BaseItemAdapter<AnimTextColor> {

    /**
     * Backing list; it stays null until `setColors` is called, and every accessor treats null as
     * an empty list.
     */
    private List<AnimTextColor> colors;

    public void setColors(List<AnimTextColor> colors) {
        this.colors = colors;
        notifyDataSetChanged();
    }

    public AnimTextColor getSelectedColor() {
        if(colors == null){
            return null;
        }
        // Any position outside `0..size-1`, including -1 for no selection, returns null instead of
        // throwing.
        return colors.size() > selectedPosition && selectedPosition >= 0 ? colors.get(selectedPosition) : null;
    }

    /**
     * Scans the whole list for an entry with the same id as `c`; if several match, the last one
     * wins, and if none match, `selectedPosition` keeps its old value. For example, with ids [3,
     * 7, 9] and `c.id == 7`, `selectedPosition` becomes 1, and rows at the old position and at 1
     * are rebound.
     */
    public void setSelectedColor(AnimTextColor c) {
        if (c != null && colors != null) {
            int index = 0;
            int oldSelectedPosition = selectedPosition;
            for (AnimTextColor p : colors) {
                if (p.id == c.id) {
                    selectedPosition = index;
                }
                index++;
            }
            notifyItemChanged(oldSelectedPosition);
            notifyItemChanged(selectedPosition);
        } else {
            // -1 means no selection; `getSelectedColor` reports it as null and no row position
            // equals it in `bind`.
            selectedPosition = -1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_color,parent,false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
        colorViewHolder.bind(position, colors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors != null ? colors.size() : 0;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder{


        private RelativeLayout container;
        private View colorView;
        private ImageView selectedIcon;
        private View borderView;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.rl_color_item);
            colorView = itemView.findViewById(R.id.view_show);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            borderView = itemView.findViewById(R.id.view_border);
        }

        public void bind(int position, AnimTextColor color) {
            selectedIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
            // `Color.parseColor` throws `IllegalArgumentException` for a string it cannot parse,
            // so every `colorStr` must be a valid color string.
            colorView.setBackgroundColor(Color.parseColor(color.colorStr));
            // The border shows only for the exact string "#FFFFFF"; a lowercase or shorter form of
            // white does not match.
            borderView.setVisibility(color.colorStr.equals("#FFFFFF") ? View.VISIBLE : View.GONE);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) container.getLayoutParams();
            // Only the first row gets a 5dp left margin. Other rows are reset to 0 because a
            // recycled holder may still carry the margin from position 0.
            lp.leftMargin = position == 0 ? ScreenUtils.dp2px(5.0f) : 0;

            container.setLayoutParams(lp);

            bindClick(position, color);
        }

        private void bindClick(int position,AnimTextColor color) {
            itemView.setOnClickListener(v -> onItemClick(position, color, v));
        }

        /**
         * Tapping the row that is already selected does nothing. Otherwise the listener hears
         * about the new choice before `selectedPosition` moves, and then the previous and new rows
         * are redrawn to swap the checkmark.
         */
        private void onItemClick(int position, AnimTextColor color, View view) {
            if(selectedPosition == position){
                return;
            }
            if(selectListener != null){
                selectListener.onSelect(position, color);
            }
            int lastPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(lastPosition);
            notifyItemChanged(selectedPosition);
        }
    }

}
