/*
 * Lists aspect-ratio choices as icon buttons in a RecyclerView and tracks the selected index.
 * setRatioSet builds the ratio array, with or without a 0.5625 entry, and computes an item size
 * used for the horizontal margins in bind. A tap goes to RatioClickListener, whose boolean return
 * decides whether that index becomes selected. setRatio and setSelectedIndex set the selection
 * from code.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.util.ScreenUtils;
import com.ryzenrise.indie.cn.R;

public class RatioAdapter extends RecyclerView.Adapter {

    private RatioClickListener listener;

    private float[] ratios;
    /**
     * -1 means nothing is selected; getSelectedRatio then returns -1.0F.
     */
    private int selectedIndex = -1;
    private int itemSize;

    public RatioAdapter() {
    }

    /**
     * The crop list: the source's own ratio first, then the fixed ratios.
     */
    public RatioAdapter(float sourceRatio) {
        // Uses the set that includes 0.5625 and overwrites slot 0 with the given ratio; bind still
        // shows slot 0 with the full icon because it also checks position 0.
        setRatioSet(true);
        ratios[0] = sourceRatio;
    }

    public void setOnRatioClickListener(RatioClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Does not redraw; the caller must refresh for the highlight to move.
        this.selectedIndex = selectedIndex;
    }

    public void setRatioSet(boolean needNineSixteen) {
        if (needNineSixteen) {
            ratios = new float[]{
                    -1.0F,
                    0.5625F,
                    0.75F,
                    1.3333334F,
                    1.0F,
                    1.7777778F
            };
        } else {
            ratios = new float[]{
                    -1.0F,
                    0.75F,
                    1.3333334F,
                    1.0F,
                    1.7777778F
            };
        }

        // Screen width minus 30 dp on each side, less 30 dp per item, split evenly. On a 1080 px
        // screen at 3 px per dp: 1080 - 180 = 900, and with six items (900 - 540) / 6 = 60. A
        // screen too narrow for the spacing would go negative and is clamped to 2.
        int fullWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(30) * 2;
        int spaceSize = ScreenUtils.dp2px(30);
        itemSize = (int) (1f * (fullWidth - (spaceSize * ratios.length)) / ratios.length);
        itemSize = Math.max(2, itemSize);

        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the first ratio within tolerance of the given one, or nothing when none is.
     */
    public void setRatio(float ratio, float tolerance) {
        // Scans in order and keeps the first match: 0.76 with tolerance 0.02 selects 0.75; with no
        // value within tolerance the index stays -1.
        selectedIndex = -1;
        for (int i = 0; ratios != null && i < ratios.length; i++) {
            if (Math.abs(ratios[i] - ratio) <= tolerance) {
                selectedIndex = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public float getSelectedRatio() {
        return ratios != null && selectedIndex >= 0 && selectedIndex < ratios.length ? ratios[selectedIndex] : -1.0F;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ratio_main, parent, false);
        return new RatioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((RatioViewHolder) holder).bind(position, ratios[position]);
    }

    @Override
    public int getItemCount() {
        return ratios != null ? ratios.length : 0;
    }

    class RatioViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        public RatioViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_menu_ratio);
        }

        public void bind(int position, float ratio) {
            // Icons are chosen by exact float equality against the same literals used in
            // setRatioSet; any other value keeps whatever icon the recycled view already had.
            if (ratio == -1.0F || position == 0) {
                iconView.setImageResource(R.drawable.selector_ratio_full);
            } else if (ratio == 0.5625F) {
                iconView.setImageResource(R.drawable.selector_ratio_916);
            } else if (ratio == 0.75F) {
                iconView.setImageResource(R.drawable.selector_ratio_34);
            } else if (ratio == 1.3333334F) {
                iconView.setImageResource(R.drawable.selector_ratio_43);
            } else if (ratio == 1.0F) {
                iconView.setImageResource(R.drawable.selector_ratio_11);
            } else if (ratio == 1.7777778F) {
                iconView.setImageResource(R.drawable.selector_ratio_169);
            } else if (ratio == -2.0F) {
                // 没用到
                iconView.setImageResource(R.drawable.selector_ratio_circle);
            }
            // The selected state drives the selector drawable.
            iconView.setSelected(selectedIndex == position);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Half of itemSize on each side, so neighbours are itemSize apart.
            layoutParams.leftMargin = layoutParams.rightMargin = (int) (1f * itemSize / 2);
            itemView.setLayoutParams(layoutParams);

            itemView.setOnClickListener(view -> {
                onRatioClick(position, ratio, view);
            });
        }

        private void onRatioClick(int position, float ratio, View view) {
            // The selection moves only when a listener exists and returns true; tapping the
            // selected item again does nothing.
            if (selectedIndex != position) {
                if (listener != null && listener.onClickRatio(position, ratio)) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            }
        }
    }

}
