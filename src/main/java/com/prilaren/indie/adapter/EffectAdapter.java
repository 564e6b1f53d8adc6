/*
 * Feeds a RecyclerView of effects grouped by tag. Adapter position 0 is a fixed "none" row, and
 * each later position p shows visibleEffects[p - 1]. Collapsed, the list shows one effect per tag.
 * Expanding a tag rebuilds the list in place: a synthetic return row is followed by every effect
 * of that tag, while each other tag keeps one row. Clicks, next/previous stepping over allEffects,
 * and row binding all share the selection state (selectedEffect, previousEffect, selectedTag).
 * Before an effect is selected, tryDownload may start or wait on its resource download, and
 * download callbacks refresh the row on the UI thread.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.NewGroupConfig;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.utils.EncryptShaderUtil;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectAdapter extends BaseItemAdapter<Effect> {
    /**
     * Full effect list in caller order, stored by reference. Next/previous stepping walks this
     * list, not the visible rows.
     */
    private List<Effect> allEffects;
    /**
     * Rows after the none row. rebuildVisibleList and expandGroup rebuild it, and collapseGroup
     * removes rows from it.
     */
    private List<Effect> visibleEffects;

    /**
     * Palette cycled per distinct tag. The n-th tag first seen (counting from 0) takes colors[n %
     * 8], so the ninth tag wraps back to the first color.
     */
    private String []colors = {
            "#6e81cd","#46bfa3","#ff7f6e","#f9cd57","#ff7481","#4892c6","#8b5cd1","#e258a3"
    };

    /**
     * Tag of the expanded group, or null when every group is collapsed.
     */
    private String selectedTag = null;
    /**
     * First real effect of the expanded group; its color is copied to the other members.
     */
    private Effect groupFirstEffect;
    /**
     * Last member of the expanded group, used to widen that row's right margin.
     */
    private Effect groupLastEffect;
    private Effect selectedEffect = null;
    /**
     * Selection before the last change, kept so the old row can be redrawn and restorePrevious can
     * return to it.
     */
    private Effect previousEffect = null;
    /**
     * Tags that have at least one free effect, filled by rebuildVisibleList.
     */
    private HashMap<String, Boolean> freeTags;

    /**
     * freeTags must exist before rebuildVisibleList runs, because that method writes into it.
     */
    public void setEffects(List<Effect> effects) {
        this.allEffects = effects;
        freeTags = new HashMap<>();
        rebuildVisibleList();
        notifyDataSetChanged();
    }

    private GroupChangeListener groupListener;
    public void setGroupChangeListener(GroupChangeListener listener) {
        groupListener = listener;
    }

    public void setOnEffectClickListener(OnItemSelectListener<Effect> listener) {
        setOnItemSelectedListener(listener);
    }

    /**
     * Builds the collapsed list: the first effect of each tag, in allEffects order. It requires
     * setEffects to have set allEffects and freeTags.
     */
    public void rebuildVisibleList() {
        visibleEffects = new ArrayList<>();
        int index = -1;
        Map<String, Boolean> tagMap = new HashMap<>();
        for (Effect e : allEffects) {
            if (e.free) {
                freeTags.put(e.tag, true);
            }
            // Only the first effect seen with a tag becomes its row, and only that effect gets its
            // new-group flag from NewGroupConfig.
            if (tagMap.get(e.tag) == null) {
                // 遍历是第一个遇到该tag
                index++;
                e.newPublish = NewGroupConfig.isNewEffectGroup(e.tag);
                visibleEffects.add(e);
                tagMap.put(e.tag, true);
            }
            // Every effect gets a color, not only the representative row. Tags A, A, B give index
            // 0, 0, 1, so both A effects get "#6e81cd" and B gets "#46bfa3".
            e.colorString = colors[index % colors.length];
        }
    }

    /**
     * Matches by fileName only, and only among the visible rows. If no row matches, the old
     * selection stays. If the list is not built yet, the method returns without a redraw.
     */
    public void setSelectedEffect(Effect e) {
        if (e != null) {
            if (visibleEffects == null) {
                return;
            }
            for (Effect effect : visibleEffects) {
                if (effect.fileName.equals(e.fileName)) {
                    selectedEffect = effect;
                    break;
                }
            }
        } else {
            selectedEffect = null;
        }
        notifyDataSetChanged();
    }

    /**
     * A null argument collapses everything. collapseGroup clears selectedTag, so expandGroup's
     * same-tag early return cannot stop this rebuild.
     */
    private void switchGroup(Effect firstEffect) {
        collapseGroup();
        expandGroup(firstEffect == null ? null : firstEffect.tag);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds visibleEffects from allEffects. Example: effects A1, A2, B1, B2 with tag B give
     * [A1, return(B), B1, B2], at adapter positions 1 to 4. With a null tag, no effect matches,
     * and the result is the collapsed list.
     */
    private void expandGroup(String tag) {
        if (tag != null && tag.equals(selectedTag)) {
            return;
        }

        if (visibleEffects == null) {
            return;
        }
        // The list object is cleared and refilled rather than replaced.
        visibleEffects.clear();
        groupFirstEffect = null;
        groupLastEffect = null;

        Map<String, Boolean> tagMap = new HashMap<>();
        for (int i = 0; i < allEffects.size(); i++) {
            Effect e = allEffects.get(i);
            if (e.tag.equals(tag)) {
                // groupFirstEffect was reset above and only ever holds effects of this tag, so the
                // return row is inserted once, just before the first member.
                if (groupFirstEffect == null || !groupFirstEffect.tag.equals(tag)) {
                    Effect returnEffect = new Effect();
                    returnEffect.fileName = "_";
                    returnEffect.showImage = e.showImage;
                    returnEffect.tag = e.tag;
                    returnEffect.tagZh = e.tagZh;
                    returnEffect.colorString = e.colorString;
                    returnEffect.returnItem = true;

                    visibleEffects.add(returnEffect);
                    groupFirstEffect = e;
                }
                // Every member takes the first member's color and loses its new badge while shown
                // inside the group.
                e.colorString = groupFirstEffect.colorString;
                e.newPublish = false;
                visibleEffects.add(e);
                groupLastEffect = e;
            } else if (tagMap.get(e.tag) == null){
                visibleEffects.add(e);
                tagMap.put(e.tag, true);
            }
        }

        selectedTag = tag;
    }

    /**
     * Removes every row carrying the expanded tag, including the return row, and resets
     * selectedTag. On its own it would leave that tag with no row at all. Its only caller,
     * switchGroup, always follows it with expandGroup, which rebuilds the list.
     */
    private void collapseGroup() {
        if (selectedTag == null || visibleEffects == null) {
            return;
        }

        // Holds the adapter position of the first removed row, but here it only signals whether
        // any row matched.
        int updateStart = -1;
        List<Effect> cache = new ArrayList<>();
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect e = visibleEffects.get(i);
            if (e.tag.equals(selectedTag)) {
                if (updateStart == -1) {
                    updateStart = i + 1;
                }
                cache.add(e);
            }
        }
        selectedTag = null;
        if (updateStart == -1) {
            return;
        }
        visibleEffects.removeAll(cache);
    }

    //offset:1 next 否则prev
    public Effect getNeighbor(int offset) {
        // Steps through allEffects, so a step can cross into another group. With nothing selected,
        // a forward step gives the first effect and a backward step gives null. Past either end,
        // or when the selection is not found in allEffects, the result is null. Example: the
        // selection at index 3 with offset -1 gives index 2.
        if (allEffects == null || allEffects.size() == 0) {
            return null;
        }
        if (selectedEffect == null) {
            return offset > 0 ? allEffects.get(0) : null;
        }

        for (int i = 0; i < allEffects.size(); i++) {
            if (isSelected(allEffects.get(i))){
                int neighbor = i + offset;
                return neighbor >= 0 && neighbor < allEffects.size() ? allEffects.get(neighbor) : null;
            }
        }
        return null;
    }

    /**
     * Returns 0, the none row, when nothing is selected.
     */
    public int getSelectedPosition() {
        return getPosition(selectedEffect);
    }

    private int getPreviousPosition() {
        return getPosition(previousEffect);
    }

    /**
     * Positions are list index + 1 because row 0 is the none row. An exact tag-and-fileName match
     * returns its row. Otherwise the last visible row with the same tag is returned: with the
     * collapsed list [A1, B1], effect B3 gives 2. If no row shares the tag, the result is 0.
     */
    public int getPosition(Effect effect) {
        int position = 0;
        if (effect == null || visibleEffects == null) {
            return position;
        }
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect e = visibleEffects.get(i);
            if (isSameEffect(e, effect)) { // noitem
                return i + 1;
            }
            if (e.tag.equals(effect.tag)) {
                position = i + 1; // 每一组中的第一个
            }
        }
        return position;
    }

    /**
     * Adapter position of the expanded group's return row. It is 0 when nothing is expanded,
     * because no tag equals a null selectedTag.
     */
    public int getGroupReturnPosition() {
        if (visibleEffects == null) {
            return 0;
        }
        for (int i = 0; i < visibleEffects.size(); i++) {
            Effect e = visibleEffects.get(i);
            if (e.tag.equals(selectedTag) && e.returnItem) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Compares by fileName and tag, not identity, so an equal copy of the selected effect counts
     * as selected.
     */
    private boolean isSelected(Effect effect) {
        if (effect == null || selectedEffect == null) {
            return false;
        }
        return selectedEffect.fileName.equals(effect.fileName) && selectedEffect.tag.equals(effect.tag);
    }

    /**
     * The first argument must carry a non-null tag and fileName; otherwise the result is false.
     */
    private boolean isSameEffect(Effect effect, Effect other) {
        return effect != null && other != null
                && effect.tag != null && effect.fileName != null
                && effect.fileName.equals(other.fileName)
                && effect.tag.equals(other.tag);
    }


    /**
     * Neither previousEffect nor the listener is updated, and every row is redrawn.
     */
    public void restorePrevious() {
        selectedEffect = previousEffect;
        notifyDataSetChanged();
    }

    public boolean selectNext() {
        return moveSelection(1);
    }

    public boolean selectPrevious() {
        return moveSelection(-1);
    }

    /**
     * Returns true when the selection changed, or when a download was started or is running for
     * the neighbor. It returns false at the end of the list.
     */
    private boolean moveSelection(int offset) {
        if (allEffects == null || allEffects.size() == 0) {
            return false;
        }
        // A forward step from the last effect is refused here. Otherwise getNeighbor would return
        // null and the none branch below would clear the selection.
        if (offset > 0 && isSameEffect(selectedEffect, allEffects.get(allEffects.size() - 1))) {
            return false;
        }
        Effect e = getNeighbor(offset);
        // A backward step from the first effect lands here. The selection becomes none, row 0 and
        // the old row are redrawn, and the listener gets position 0.
        if (e == null && selectedEffect != null) { // 切到none，无滤镜
            previousEffect = selectedEffect;
            selectedEffect = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());
            if (selectListener != null) {
                selectListener.onSelect(0, selectedEffect);
            }
            return true;
        }
        if (e == null) {
            return false;
        }

        // The neighbor's group is expanded first, so getPosition finds its exact row instead of
        // the group's fallback row.
        if (!isInSelectedGroup(e)) {
            switchGroup(e);
        }

        int position = getPosition(e);
        // Locked effects skip the download check and go straight to selectEffect.
        if (!e.free && !PurchaseManager.proUnlocked) {
            selectEffect(position, e);
            return true;
        }

        // While a download is pending, the selection is left unchanged, yet the step still reports
        // true.
        if (tryDownload(position, e)) {
            return true;
        }

        selectEffect(position, e);
        return true;
    }

    /**
     * Nothing expanded with a null effect gives true. Expanded with a null effect gives false.
     * Otherwise the tags are compared. When nothing is expanded, every real effect counts as
     * outside, so a click on it expands its group.
     */
    public boolean isInSelectedGroup(Effect effect) {
        if (selectedTag == null && effect == null) {
            return true;
        }
        if (selectedTag != null && effect == null) {
            return false;
        }
        if (selectedTag != null && effect != null) {
            return selectedTag.equals(effect.tag);
        }
        return false;
    }

    public boolean isNotInSelectedGroup(Effect effect) {
        return !isInSelectedGroup(effect);
    }

    /**
     * Answers whether the effect's tag has any free effect, not whether this effect is free.
     */
    public boolean isFree(Effect effect) {
        if (effect == null) {
            return false;
        } else {
            Boolean free = freeTags.get(effect.tag);
            return free != null ? free : false;
        }
    }

    /**
     * Compares by fileName only.
     */
    private boolean isGroupLast(Effect e) {
        return groupLastEffect != null && groupLastEffect.fileName.equals(e.fileName);
    }

    /**
     * Returns true when the effect's resource is downloading, or when its status is FAIL and a
     * download has just been started. In that case the caller should not select the effect yet.
     * Each type has its own status query and callback, and each callback captures the adapter
     * position of this call. Other types, and TYPE_IMG without a viewEffect, return false.
     */
    private boolean tryDownload(int position, Effect e) {
        if (null == e) { return false; }
        if (e.type == Effect.TYPE_VIDEO) {
            DownloadState state = EffectResourceManager.getInstance().getEffectStatus(e);
            if (state == DownloadState.ING) {
                return true;
            }
            if (state == DownloadState.FAIL) {
                // 重试
                EffectResourceManager.getInstance().downloadEffect(e, (url, progress, contentLength, state1) -> EffectAdapter.this.onEffectDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            }
        } else if (e.type == Effect.TYPE_IMG) {
            if (e.viewEffect != null) {
                DownloadState state = EffectResourceManager.getInstance().getViewEffectStatus(e.viewEffect);
                if (state == DownloadState.FAIL) {
                    EffectResourceManager.getInstance().downloadViewEffect(e.viewEffect, (url, progress, contentLength, state1) -> EffectAdapter.this.onViewEffectDownloaded(position, url, progress, contentLength, state1));
                    notifyItemChanged(position);
                    return true;
                } else if (state == DownloadState.ING) {
                    return true;
                }
            }
        } else if (e.type == Effect.TYPE_STAR) {
            DownloadState state = EffectResourceManager.getInstance().getStarEffectStatus(e);
            if (state  == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadStarEffect(e, (url, progress, contentLength, state1) -> onFileDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (e.type == Effect.TYPE_STICKER) {
            DownloadState state = EffectResourceManager.getInstance().getStickerEffectStatus(e.stickerEffect);
            if (state == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadStickerEffect(e.stickerEffect, (url, progress, contentLength, state1) -> onStickerDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (e.type == Effect.TYPE_KIRA) {
            // Uses the same status and download calls as TYPE_STAR, but reports through a separate
            // callback.
            DownloadState state = EffectResourceManager.getInstance().getStarEffectStatus(e);
            if (state  == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadStarEffect(e, (url, progress, contentLength, state1) -> onAltFileDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (e.type == Effect.TYPE_PRISM) {
            DownloadState state = EffectResourceManager.getInstance().getPrismEffectStatus(e.prismEffect);
            if (state == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadPrismEffect(e.prismEffect, (url, progress, contentLength, state1) -> onPrismDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        } else if (e.type == Effect.TYPE_MASHUP_S_V) {// sticker和effect都需要下载
            boolean needs = false;
            DownloadState state = EffectResourceManager.getInstance().getStickerEffectStatus(e.stickerEffect);
            if (state == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadStickerEffect(e.stickerEffect, (url, progress, contentLength, state1) -> onCompositeStickerDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                needs = true;
            } else if (state == DownloadState.ING) {
                return true;
            }

            DownloadState stateTx = EffectResourceManager.getInstance().getEffectStatus(e);
            if (stateTx == DownloadState.ING) {
                needs = true;
            } else if (stateTx == DownloadState.FAIL) {
                // 重试
                EffectResourceManager.getInstance().downloadEffect(e, (url, progress, contentLength, state1) -> onCompositeEffectDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                needs = true;
            }

            if (needs) {
                return true;
            }
        } else if (e.type == Effect.TYPE_PREQUEL) {
            DownloadState state = EffectResourceManager.getInstance().getPrequelEffectStatus(e.prequelEffect);
            if (state == DownloadState.FAIL) {
                EffectResourceManager.getInstance().downloadPrequelEffect(e.prequelEffect, (url, progress, contentLength, state1) -> onPrequelDownloaded(position, url, progress, contentLength, state1));
                notifyItemChanged(position);
                return true;
            } else if (state == DownloadState.ING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Progress updates (ING) are ignored. On SUCCESS with an .mp4 url, the downloaded video file
     * is passed to decryptFile and deleted if that returns false. The row refresh is posted to the
     * UI thread, where RecyclerView notifications belong.
     */
    private void onEffectDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(url) && url.endsWith(".mp4")) {
            File file = EffectResourceManager.getInstance().getVideoFile(url);
            if (!EncryptShaderUtil.instance.decryptFile(file.getPath())) {
                FileUtil.delete(file);
            }
        }
        ThreadUtil.runOnUiThread(() -> refreshEffectItem(position));
    }

    /**
     * Each download callback has its own refresh helper, and all of them just redraw the given
     * row.
     */
    private void refreshEffectItem(int position) {
        notifyItemChanged(position);
    }

    private void onViewEffectDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshViewEffectItem(position));
    }

    private void refreshViewEffectItem(int position) {
        notifyItemChanged(position);
    }

    private void onFileDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshFileItem(position));
    }

    private void refreshFileItem(int position) {
        notifyItemChanged(position);
    }

    private void onStickerDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshStickerItem(position));
    }

    private void refreshStickerItem(int position) {
        notifyItemChanged(position);
    }

    private void onAltFileDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshAltFileItem(position));
    }

    private void refreshAltFileItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * The decrypt branch needs SUCCESS, so running it before the ING check gives the same result
     * as the other callbacks.
     */
    private void onPrismDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(url) && url.endsWith(".mp4")) {
            File file = EffectResourceManager.getInstance().getVideoFile(url);
            if (!EncryptShaderUtil.instance.decryptFile(file.getPath())) {
                FileUtil.delete(file);
            }
        }
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshPrismItem(position));
    }

    private void refreshPrismItem(int position) {
        notifyItemChanged(position);
    }

    private void onCompositeStickerDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshCompositeStickerItem(position));
    }

    private void refreshCompositeStickerItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Same steps as onEffectDownloaded, for the effect half of a sticker-and-effect item.
     */
    private void onCompositeEffectDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        if (state == DownloadState.SUCCESS && !TextUtils.isEmpty(url) && url.endsWith(".mp4")) {
            File file = EffectResourceManager.getInstance().getVideoFile(url);
            if (!EncryptShaderUtil.instance.decryptFile(file.getPath())) {
                FileUtil.delete(file);
            }
        }
        ThreadUtil.runOnUiThread(() -> refreshCompositeEffectItem(position));
    }

    private void refreshCompositeEffectItem(int position) {
        notifyItemChanged(position);
    }

    private void onPrequelDownloaded(int position, String url, long progress, long contentLength, DownloadState state) {
        if (state == DownloadState.ING) {
            return;
        }
        ThreadUtil.runOnUiThread(() -> refreshPrequelItem(position));
    }

    private void refreshPrequelItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Case one: the same object is already selected inside the expanded group, so only the
     * listener is told again. Case two: the effect lies outside the expanded group, so its group
     * is expanded and groupListener gets the return row position, with the selection unchanged.
     * Case three: an effect inside the group becomes the selection.
     */
    private void selectEffect(int position, Effect effect) {
        if (selectedEffect == effect && isInSelectedGroup(effect)) {
            if (selectListener != null) {
                selectListener.onSelect(position, effect);
            }
            return;
        }
        if (isNotInSelectedGroup(effect)) {
            switchGroup(effect);
            if (groupListener != null) {
                int groupReturnPosition = getGroupReturnPosition();
                groupListener.onGroupChanged(groupReturnPosition);
            }
        } else {
            previousEffect = selectedEffect;
            selectedEffect = effect;
            // previousEffect was set just above, so this redraws the row that lost the selection.
            notifyItemChanged(getPreviousPosition());
            notifyItemChanged(getSelectedPosition());
            if (selectListener != null) {
                selectListener.onSelect(position, effect);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types match getItemViewType: 0 none, 1 return, 2 normal.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_none, parent, false);
            return new NoneHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_return, parent, false);
            return new ReturnHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false);
            return new NormalItemHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoneHolder) {
            NoneHolder noneHolder = (NoneHolder) holder;
            noneHolder.bind(position);
        } else if (holder instanceof ReturnHolder) {
            ReturnHolder returnHolder = (ReturnHolder) holder;
            // Adapter positions are shifted by one for the none row.
            returnHolder.bind(position, visibleEffects.get(position - 1));
        }else if (holder instanceof NormalItemHolder) {
            NormalItemHolder normalItemHolder = (NormalItemHolder) holder;
            normalItemHolder.bind(position, visibleEffects.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // When there are no visible rows, the none row is hidden too and the count is 0.
        return visibleEffects != null && visibleEffects.size() > 0 ? visibleEffects.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return !visibleEffects.get(position - 1).returnItem ? 2 : 1;
    }

    /**
     * Row 0. Its mask shows while nothing is selected, and a click clears the selection.
     */
    class NoneHolder extends RecyclerView.ViewHolder {
        private View maskView;
        public NoneHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The mask is looked up directly, because this holder has no bound fields.
            maskView = itemView.findViewById(R.id.view_mask);
        }

        public void bind(int position) {
            maskView.setVisibility(selectedEffect == null ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(v -> onClick(position, v));
        }

        private void onClick(int position, View view) {
            // A click while nothing is selected does nothing. Otherwise the steps match the none
            // branch of moveSelection. The expanded group is left as it is.
            if (selectedEffect == null) {
                return;
            }
            previousEffect = selectedEffect;
            selectedEffect = null;
            notifyItemChanged(0);
            notifyItemChanged(getPreviousPosition());
            if (selectListener != null) {
                selectListener.onSelect(position, null);
            }
        }
    }

    /**
     * Header of the expanded group. It shows the group cover with the tag on black, and a click
     * collapses every group without changing the selection.
     */
    class ReturnHolder extends RecyclerView.ViewHolder {
        private ImageView coverIv;
        private TextView nameTv;
        public ReturnHolder(@NonNull View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_show);
            nameTv = itemView.findViewById(R.id.tv_name);
        }

        public void bind(int position, Effect effect) {
            String cover = effect.isCoverExistSD() ? effect.getSDCoverPath() : effect.getCoverUrl();
            Glide.with(itemView.getContext()).load(cover).into(coverIv);

            nameTv.setBackgroundColor(Color.BLACK);
            nameTv.setText(effect.getTag());

            ConstraintLayout.LayoutParams coverParams = (ConstraintLayout.LayoutParams)coverIv.getLayoutParams();
            coverParams.bottomMargin = ScreenUtils.dp2px(8);
            coverIv.setLayoutParams(coverParams);

            itemView.setOnClickListener(v -> onClick(v));
        }

        private void onClick(View view) {
            switchGroup(null);
        }
    }

    /**
     * Its fields are filled by the generated ViewBinding class.
     */
    class NormalItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_show)
        ImageView showIv;
        @BindView(R.id.tv_name)
        TextView nameTv;
        @BindView(R.id.pb_download)
        ProgressBar downloadPb;
        @BindView(R.id.view_mask)
        View maskView;
        @BindView(R.id.iv_selected)
        ImageView selectedIv;
        @BindView(R.id.iv_menu_vip)
        ImageView vipIv;
        @BindView(R.id.iv_new)
        ImageView newIv;

        public NormalItemHolder(@NonNull View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(int position, Effect e) {
            String cover = e.isCoverExistSD() ? e.getSDCoverPath() : e.getCoverUrl();
            Glide.with(itemView).load(cover).into(showIv);

            boolean inSelectedGroup = isInSelectedGroup(e);
            // Margins: inside the group, rows get 1.5dp on both sides, and the last member gets
            // 4.5dp on the right. Outside the group, rows get 4.5dp on both sides.
            float leftMargin = inSelectedGroup ? 1.5f : 4.5f;
            float rightMargin = !inSelectedGroup || !isGroupLast(e) ? leftMargin : 4.5f;
            RecyclerView.LayoutParams itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            itemParams.leftMargin = ScreenUtils.dp2px(leftMargin);
            itemParams.rightMargin = ScreenUtils.dp2px(rightMargin);
            itemView.setLayoutParams(itemParams);

            ConstraintLayout.LayoutParams coverParams = (ConstraintLayout.LayoutParams)showIv.getLayoutParams();
            coverParams.bottomMargin = ScreenUtils.dp2px(inSelectedGroup ? 8 : 0);
            showIv.setLayoutParams(coverParams);

            boolean selected;
            if (inSelectedGroup) {
                // Inside the group, each row shows its own name. Outside, a row stands for its
                // whole group and shows the tag.
                nameTv.setText(e.getDisplayName());
                int color = Color.parseColor(e.colorString != null ? e.colorString : "#ffffff");
                nameTv.setBackgroundColor(color);

                selected = isSelected(e);
                int visibility = selected ? View.VISIBLE : View.GONE;
                maskView.setBackgroundColor(color);
                maskView.setVisibility(visibility);

                selectedIv.setVisibility(visibility);
                // The adjust icon replaces the check mark only for a selected effect that can be
                // adjusted.
                selectedIv.setImageResource(selected && e.isCanAdjust() ? R.drawable.icon_adjust : R.drawable.btn_choice);
            } else {
                nameTv.setText(e.getTag());
                int color = Color.parseColor(e.colorString != null ? e.colorString : "#ffffff");
                nameTv.setBackgroundColor(color);

                maskView.setVisibility(View.GONE);
                selectedIv.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
                selectedIv.setVisibility(View.GONE);
            }
            newIv.setVisibility(e.newPublish && !inSelectedGroup ? View.VISIBLE : View.GONE);
            // The VIP badge is hidden for a free effect, when pro is unlocked, or for a collapsed
            // row whose tag has any free effect.
            vipIv.setVisibility(e.free || PurchaseManager.proUnlocked || (isNotInSelectedGroup(e) && isFree(e)) ? View.GONE : View.VISIBLE);

            DownloadState downloadState = null;
            if (e.type == Effect.TYPE_VIDEO) {
                downloadState = EffectResourceManager.getInstance().getEffectStatus(e);
            } else if (e.type == Effect.TYPE_IMG) {
                downloadState = EffectResourceManager.getInstance().getViewEffectStatus(e.viewEffect);
            } else if (e.type == Effect.TYPE_STAR || e.type == Effect.TYPE_KIRA) {
                downloadState = EffectResourceManager.getInstance().getStarEffectStatus(e);
            } else if (e.type == Effect.TYPE_STICKER) {
                downloadState = EffectResourceManager.getInstance().getStickerEffectStatus(e.stickerEffect);
            } else if (e.type == Effect.TYPE_PRISM) {
                downloadState = EffectResourceManager.getInstance().getPrismEffectStatus(e.prismEffect);
            } else if (e.type == Effect.TYPE_MASHUP_S_V) {
                downloadState = EffectResourceManager.getInstance().getEffectStatus(e);
                // A sticker-and-effect item shows SUCCESS only when both parts succeeded.
                // Otherwise it shows the first status that is not SUCCESS. Types not listed leave
                // the state null, which hides the bar.
                if (downloadState == DownloadState.SUCCESS) {
                    downloadState = EffectResourceManager.getInstance().getStickerEffectStatus(e.stickerEffect);
                }
            } else if (e.type == Effect.TYPE_PREQUEL) {
                downloadState = EffectResourceManager.getInstance().getPrequelEffectStatus(e.prequelEffect);
            }

            updateDownloadState(e, downloadState);

            // The click listener captures the effect and position from this bind call.
            itemView.setOnClickListener(v -> NormalItemHolder.this.onClick(e, position, v));
        }

        private void onClick(Effect e, int position, View view) {
            // For a free effect or unlocked pro, a click outside the group clears the tag's
            // new-group mark and expands the group. Inside the group, the click selects only when
            // nothing needs downloading. Locked effects go straight to selectEffect without any
            // download.
            if (e.free || PurchaseManager.proUnlocked) {
                if (isNotInSelectedGroup(e)) {
                    NewGroupConfig.removeNewEffectGroup(e.tag);
                    selectEffect(position, e);
                } else {
                    if (!tryDownload(position, e)) {
                        selectEffect(position, e);
                    }
                }
            } else {
                selectEffect(position, e);
            }
        }

        private void updateDownloadState(Effect e, DownloadState state) {
            // The bar is visible and marked selected only while downloading. FAIL shows the bar
            // only inside the expanded group, and SUCCESS or no state hides it.
            if (state == DownloadState.SUCCESS) {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            } else if (state == DownloadState.FAIL) {
                downloadPb.setVisibility(isNotInSelectedGroup(e) ? View.GONE : View.VISIBLE);
                downloadPb.setSelected(false);
            } else if (state == DownloadState.ING) {
                downloadPb.setVisibility(View.VISIBLE);
                downloadPb.setSelected(true);
            } else {
                downloadPb.setVisibility(View.GONE);
                downloadPb.setSelected(false);
            }
        }
    }

    /**
     * Called after a click switches groups, with the adapter position of the new return row.
     */
    public interface GroupChangeListener {
        void onGroupChanged(int position);
    }
}
