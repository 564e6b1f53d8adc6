/*
 * Lists animated-text fonts, each with a cover image, a lock badge for paid fonts, a selection
 * mask and a download indicator. Each bind queries `EffectResourceManager` for the font's download
 * state, so the progress bar always mirrors that state. A tap passes through three gates in order:
 * a locked font goes to `vipListener`, a failed or missing download starts a download, and only a
 * usable font becomes the selection. Download callbacks rebind the row on the UI thread once a
 * download ends.
 */
package com.prilaren.indie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class AnimTextFontAdapter extends BaseItemAdapter<AnimTextFont> {

    private List<AnimTextFont> fonts;
    /**
     * Receives taps on fonts that are neither free nor unlocked by purchase; if it is null, those
     * taps are ignored.
     */
    private VipItemListener vipListener;

    public void setFonts(List<AnimTextFont> fonts) {
        this.fonts = fonts;
        notifyDataSetChanged();
    }

    public AnimTextFont getSelectedFont() {
        if(fonts == null){
            return null;
        }
        return fonts.size() > selectedPosition && selectedPosition >= 0 ? fonts.get(selectedPosition) : null;
    }

    public void setVipListener(VipItemListener vipListener) {
        this.vipListener = vipListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_animtext_font,parent,false);
        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final FontViewHolder fontViewHolder = (FontViewHolder) holder;
        fontViewHolder.bind(position, fonts.get(position));
    }

    @Override
    public int getItemCount() {
        return fonts != null ? fonts.size() : 0;
    }

    class FontViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;
        private ProgressBar progressBar;
        private ImageView vipIcon;
        private ImageView selectedIcon;
        private View maskView;
        private View maskBackground;

        public FontViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_show);
            progressBar = itemView.findViewById(R.id.pb_download);
            vipIcon = itemView.findViewById(R.id.iv_menu_vip);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            maskView = itemView.findViewById(R.id.view_mask);
            maskBackground = itemView.findViewById(R.id.view_mask_bg);
        }

        /**
         * The lock badge, checkmark and both mask views all follow from `font.free`,
         * `PurchaseManager.proUnlocked` and `selectedPosition`. Rebinding after any of these
         * changes keeps the row current.
         */
        public void bind(int position,AnimTextFont font) {
            //proLock
            vipIcon.setVisibility(font.free || PurchaseManager.proUnlocked ? View.GONE : View.VISIBLE);

            //selected
            int selectedVisibility = position == selectedPosition ? View.VISIBLE : View.GONE;
            selectedIcon.setVisibility(selectedVisibility);
            maskView.setVisibility(selectedVisibility);
            maskBackground.setVisibility(selectedVisibility);

            Glide.with(itemView.getContext())
                    .load(font.getFontCoverUrl())
                    .into(coverImage);

            // There are three cases: SUCCESS hides the bar, ING shows it in the selected state,
            // and any other state shows it unselected. The selected flag is what separates an
            // active download from one that has not started or has failed.
            DownloadState downloadStatus = EffectResourceManager.getInstance().checkTextAnimStatus(font.fontName);
            if (downloadStatus == DownloadState.SUCCESS) {
                progressBar.setVisibility(View.GONE);
                progressBar.setSelected(false);
            } else if(downloadStatus == DownloadState.ING){
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setSelected(true);
            }else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setSelected(false);
            }
            bindClick(position, font);
        }

        private void bindClick(int position,AnimTextFont font) {
            itemView.setOnClickListener(v -> onItemClick(font, position, v));
        }

        /**
         * The lock check comes first, so a locked font never starts a download or becomes
         * selected. Only ING and FAIL stop the tap at the download stage; any other state falls
         * through to the selection logic.
         */
        private void onItemClick(AnimTextFont font, int position, View view) {
            //proLock
            if(!(font.free || PurchaseManager.proUnlocked)){
                if(vipListener != null){
                    vipListener.onClickVipItem();
                }
                return;
            }

            DownloadState downloadStatus = EffectResourceManager.getInstance().checkTextAnimStatus(font.fontName);
            if(downloadStatus == DownloadState.ING){
                return;
            }else if(downloadStatus == DownloadState.FAIL){
                // The row position is captured in the callback, so progress is reported against
                // the row that was tapped.
                EffectResourceManager.getInstance().downloadTextAnimFont(font, (text, current, count, state) -> {
                    onDownloadProgress(position, text, current, count, state);
                });
                // Rebinding right away lets the row read the new download state from
                // `EffectResourceManager` and show the bar as in progress.
                notifyItemChanged(position);
                return;
            }

            // A font already selected is not reported again; a new one is reported to
            // `selectListener` before the old and new rows are redrawn.
            if(selectedPosition == position){
                return;
            }
            if(selectListener != null){
                selectListener.onSelect(position, font);
            }
            int lastPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(lastPosition);
            notifyItemChanged(selectedPosition);
        }

        /**
         * In-progress callbacks are dropped, so the row is rebound only once, after the download
         * finishes or fails. The rebind is posted to the UI thread because RecyclerView
         * notifications must run there.
         */
        private void onDownloadProgress(int position, String text, long current, long count, DownloadState downloadStatus) {
            if(downloadStatus == DownloadState.ING){
                return;
            }
            ThreadUtil.runOnUiThread(() -> refreshItem(position));
        }

        private void refreshItem(int position) {
            notifyItemChanged(position);
        }
    }
}
