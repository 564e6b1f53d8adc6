/*
 * Feeds a RecyclerView a list of animated-text effects preceded by a fixed "none" cell at position
 * 0, so adapter position n shows beans[n - 1]. onCreateViewHolder picks a holder by
 * getItemViewType, and onBindViewHolder passes each holder its position; effect cells build a
 * live, scaled AnimateTextView preview. Both holders share the inherited selectedPosition, which
 * drives the selection marks, and report picks through the inherited selectListener, with a null
 * bean meaning none. Clicks on locked effects go to vipClickListener instead and leave the
 * selection unchanged.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.media.animtext.AnimTextViewLoader;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.util.ScreenUtils;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class AnimTextAdapter extends BaseItemAdapter<AnimTextBean> {
    private List<AnimTextBean> beans;
    private VipItemListener vipClickListener;
    private int itemSize;

    public AnimTextAdapter() {
        // Side length in pixels of the square each preview is laid out in, and the target width
        // used to scale the preview.
        itemSize = ScreenUtils.dp2px(60.0F);
    }

    public void setBeans(List<AnimTextBean> list) {
        beans = list;
        notifyDataSetChanged();
    }

    public void setVipClickListener(VipItemListener l) {
        this.vipClickListener = l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an effect cell; any other type, which is 0 from getItemViewType, is the none
        // cell.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_view, parent, false);
            return new AnimTextViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_none, parent, false);
            return new NoneItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Flags every bound holder as not recyclable, so RecyclerView does not return it to the
        // pool for reuse at another position while the flag is set.
        holder.setIsRecyclable(false);
        if (holder instanceof AnimTextViewHolder) {
            ((AnimTextViewHolder) holder).bind(position, beans.get(position - 1));
        } else if (holder instanceof NoneItemHolder) {
            ((NoneItemHolder) holder).bindNone(position);
        }
    }

    /**
     * With no list set there are no items at all, not even the none cell.
     */
    @Override
    public int getItemCount() {
        // position 0 is the "none" item
        return beans != null ? beans.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    class AnimTextViewHolder extends RecyclerView.ViewHolder {
        private ImageView vipIcon;
        private ImageView selectedIcon;
        private View maskView;
        private View maskBgView;
        private FrameLayout showFrame;

        public AnimTextViewHolder(View itemView) {
            super(itemView);

            vipIcon = itemView.findViewById(R.id.iv_menu_vip);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            maskView = itemView.findViewById(R.id.view_mask);
            maskBgView = itemView.findViewById(R.id.view_mask_bg);

            showFrame = itemView.findViewById(R.id.fl_show);
        }

        public void bind(int position, AnimTextBean bean) {
            vipIcon.setVisibility(bean.free || PurchaseManager.proUnlocked ? View.GONE : View.VISIBLE);

            int visibility = position == selectedPosition ? View.VISIBLE : View.INVISIBLE;
            selectedIcon.setVisibility(visibility);
            maskView.setVisibility(visibility);
            maskBgView.setVisibility(visibility);

            // Each bind creates a new preview view, so the old one is removed first to keep a
            // single preview in the frame.
            showFrame.removeAllViews();
            showFrame.setBackgroundColor(Color.BLACK);
            AnimateTextView textView = AnimTextViewLoader.createView(itemView.getContext(), bean);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemSize, itemSize);
            lp.gravity = Gravity.CENTER;
            showFrame.addView(textView, lp);
            textView.setText(bean.displayName);

            textView.setTextColor(bean.id == 44 ? Color.BLACK : Color.WHITE);

            // shrink the preview so it fits the item
            float scale = itemSize / textView.getViewWidth();
            textView.setScaleX(scale);
            textView.setScaleY(scale);
            textView.start();

            bindClickListener(position, bean);
        }

        private void bindClickListener(int position, AnimTextBean bean) {
            // The lambda captures position and bean as of this bind, so a data change takes effect
            // here only once the item is bound again.
            itemView.setOnClickListener(view -> {
                onItemClick(bean, position, view);
            });
        }

        private void onItemClick(AnimTextBean bean, int position, View view) {
            // Locked effects only notify vipClickListener, if one is set, and never change the
            // selection or reach selectListener.
            if (!bean.free && !PurchaseManager.proUnlocked) {
                if (vipClickListener != null) {
                    vipClickListener.onClickVipItem();
                }
                return;
            }

            // Clicking the already selected effect does nothing.
            if (selectedPosition == position) return;

            if (selectListener != null) {
                selectListener.onSelect(position, bean);
            }

            // selectListener runs before selectedPosition changes; notifyDataSetChanged then
            // rebinds every cell so the old and new marks update.
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    class NoneItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.view_mask)
        ImageView maskView;
        @BindView(R.id.view_mask_bg)
        View maskBgView;

        public NoneItemHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bindNone(int position) {
            // The none cell hides its mask with GONE, while effect cells use INVISIBLE.
            int visibility = selectedPosition == 0 ? View.VISIBLE : View.GONE;
            maskView.setVisibility(visibility);
            maskBgView.setVisibility(visibility);

            itemView.setOnClickListener(v -> {
                onNoneClick(position, v);
            });
        }

        private void onNoneClick(int position, View view) {
            if (selectedPosition == 0) return;

            // select none
            selectedPosition = 0;
            // Unlike an effect click, state is updated and the list refreshed before
            // selectListener is called.
            notifyDataSetChanged();
            if (selectListener != null) {
                selectListener.onSelect(position, null);
            }
        }
    }
}
