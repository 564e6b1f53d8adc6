/*
 * Shows filters grouped by tag in a picker: each closed tag appears as one head item, and opening
 * a tag replaces its head with a return item followed by all its filters. setFilters builds the
 * tag colors and the closed list, and openGroup rebuilds visibleFilters. Clicks, setSelectedFilter
 * and selectNext/selectPrevious go through selectFilter or selectNone to update selectedFilter and
 * tell the listener. Free or unlocked filters whose LUT is not ready start a download through
 * EffectResourceManager instead of being picked. Position 0 is the none item, so a filter's
 * adapter position is its index in visibleFilters plus one.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.NewGroupConfig;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The filter twin of EffectAdapter, on the same item layouts: position 0 is "none", then one head
 * per tag; an open tag shows a return item followed by its filters. The listener gets (position,
 * null) for "none".
 */
public class FilterAdapter extends BaseItemAdapter<Filter> {
    /**
     * Tags get colors in order of first appearance, wrapping around, so the ninth distinct tag
     * reuses the first color.
     */
    private String[] colors = {
            "#6e81cd", "#46bfa3", "#ff7f6e", "#f9cd57", "#ff7481", "#4892c6", "#8b5cd1", "#e258a3"
    };

    private List<Filter> allFilters;
    /**
     * Items after position 0, so adapter position = index + 1.
     */
    private List<Filter> visibleFilters;
    /**
     * Tag of the open group, or null when every group is closed.
     */
    private String selectedTag;
    private Filter selectedFilter;
    /**
     * Selection before the last change, put back by restorePrevious.
     */
    private Filter previousFilter;
    private EffectAdapter.GroupChangeListener groupListener;

    public void setFilters(List<Filter> filters) {
        allFilters = filters;
        selectedTag = null;
        visibleFilters = new ArrayList<>();
        Map<String, Integer> tagColors = new HashMap<>();
        // Each tag's first filter becomes its head, so the list starts with every group closed;
        // selectedFilter is kept as it was.
        for (Filter f : allFilters) {
            if (!tagColors.containsKey(f.tag)) {
                tagColors.put(f.tag, tagColors.size());
                visibleFilters.add(f);
            }
            f.colorString = colors[tagColors.get(f.tag) % colors.length];
        }
        notifyDataSetChanged();
    }

    public void setOnFilterClickListener(OnItemSelectListener<Filter> listener) {
        setOnItemSelectedListener(listener);
    }

    public void setGroupChangeListener(EffectAdapter.GroupChangeListener listener) {
        groupListener = listener;
    }

    /**
     * Matched by lutImage, opening the filter's group; null selects "none".
     */
    public void setSelectedFilter(Filter filter) {
        selectedFilter = null;
        if (filter != null && allFilters != null) {
            for (Filter f : allFilters) {
                // Matched on lutImage and tag rather than identity, so an equal filter from
                // another instance still finds its entry here.
                if (f.lutImage != null && f.lutImage.equals(filter.lutImage) && f.tag.equals(filter.tag)) {
                    selectedFilter = f;
                    openGroup(f.tag);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return getPosition(selectedFilter);
    }

    /**
     * Adapter position of the filter, or of its tag's head while the tag is closed; 0 for none.
     */
    private int getPosition(Filter filter) {
        if (filter == null || visibleFilters == null) return 0;
        int position = 0;
        for (int i = 0; i < visibleFilters.size(); i++) {
            Filter f = visibleFilters.get(i);
            // The filter itself wins when it is visible; otherwise the first item of its tag,
            // which is the head of a closed group, is kept as the fallback.
            if (f == filter) return i + 1;
            if (f.tag.equals(filter.tag) && position == 0) position = i + 1;
        }
        return position;
    }

    private boolean isInSelectedGroup(Filter filter) {
        return selectedTag != null && filter != null && selectedTag.equals(filter.tag);
    }

    /**
     * A null tag closes every group.
     */
    private void openGroup(String tag) {
        selectedTag = tag;
        visibleFilters = new ArrayList<>();
        Map<String, Boolean> heads = new HashMap<>();
        for (Filter f : allFilters) {
            // A null tag matches no filter, so only the else branch runs and each tag keeps just
            // its first filter as head, the same list setFilters builds.
            if (f.tag.equals(tag)) {
                if (!heads.containsKey(f.tag)) {
                    // The return item is a new Filter copying the head's tag, label, image and
                    // color, marked returnItem so getItemViewType picks the return layout.
                    Filter returnItem = new Filter();
                    returnItem.tag = f.tag;
                    returnItem.tagZh = f.tagZh;
                    returnItem.showImage = f.showImage;
                    returnItem.colorString = f.colorString;
                    returnItem.returnItem = true;
                    visibleFilters.add(returnItem);
                    heads.put(f.tag, true);
                }
                visibleFilters.add(f);
            } else if (!heads.containsKey(f.tag)) {
                visibleFilters.add(f);
                heads.put(f.tag, true);
            }
        }
        notifyDataSetChanged();
    }

    private boolean hasFreeFilter(String tag) {
        for (Filter f : allFilters) {
            if (f.free && f.tag.equals(tag)) return true;
        }
        return false;
    }

    private int getGroupReturnPosition() {
        // Gives the return item's adapter position, or 0 when no group is open.
        for (int i = 0; i < visibleFilters.size(); i++) {
            if (visibleFilters.get(i).returnItem) return i + 1;
        }
        return 0;
    }

    public void restorePrevious() {
        // Only the field changes: no group is opened and the listener is not called.
        selectedFilter = previousFilter;
        notifyDataSetChanged();
    }

    public boolean selectNext() {
        return moveSelection(1);
    }

    public boolean selectPrevious() {
        return moveSelection(-1);
    }

    /**
     * Steps through all filters in list order; before the first comes "none". False at the ends.
     */
    private boolean moveSelection(int offset) {
        if (allFilters == null || allFilters.isEmpty()) return false;
        // Uses indexOf in allFilters, so stepping follows the full list across tags, not the
        // visible items.
        int index = selectedFilter == null ? -1 : allFilters.indexOf(selectedFilter);
        int next = index + offset;
        // With 5 filters, index 4 and offset 1 give 5, past the end, and none with offset -1 gives
        // -2; both return false. Index 0 with offset -1 gives -1, which selects none.
        if (next >= allFilters.size() || next < -1 || (index == -1 && offset < 0)) return false;
        if (next == -1) {
            selectNone();
            return true;
        }
        Filter f = allFilters.get(next);
        // Opening the group first makes selectFilter pick the filter instead of only opening its
        // group.
        if (!isInSelectedGroup(f)) {
            openGroup(f.tag);
        }
        int position = getPosition(f);
        // A free or unlocked filter whose LUT is downloading, or whose download just started,
        // counts as a step but is not picked; locked filters are picked directly.
        if ((f.free || PurchaseManager.proUnlocked) && tryDownload(position, f)) {
            return true;
        }
        selectFilter(position, f);
        return true;
    }

    private void selectNone() {
        // When none is already selected, nothing changes and the listener is not called again.
        if (selectedFilter == null) return;
        previousFilter = selectedFilter;
        selectedFilter = null;
        notifyDataSetChanged();
        if (selectListener != null) {
            selectListener.onSelect(0, null);
        }
    }

    /**
     * A filter outside the open group opens its group instead of being picked.
     */
    private void selectFilter(int position, Filter filter) {
        // Tapping a closed head opens its group and reports the return item's position to
        // groupListener, without picking anything.
        if (!isInSelectedGroup(filter)) {
            openGroup(filter.tag);
            if (groupListener != null) {
                groupListener.onGroupChanged(getGroupReturnPosition());
            }
            return;
        }
        // previousFilter moves only on a real change, but the listener hears every pick, repeats
        // included.
        if (selectedFilter != filter) {
            previousFilter = selectedFilter;
            selectedFilter = filter;
            notifyDataSetChanged();
        }
        if (selectListener != null) {
            selectListener.onSelect(position, filter);
        }
    }

    /**
     * True while the LUT is downloading or a new download was started; the filter is then not
     * picked.
     */
    private boolean tryDownload(int position, Filter filter) {
        DownloadState state = EffectResourceManager.getInstance().getFilterStatus(filter);
        // Any state other than ING or FAIL counts as ready and lets the filter be picked.
        if (state == DownloadState.ING) return true;
        if (state == DownloadState.FAIL) {
            EffectResourceManager.getInstance().downloadFilter(filter, (url, progress, total, state1) -> {
                // The item refresh is posted to the UI thread once the state leaves ING.
                if (state1 != DownloadState.ING) {
                    ThreadUtil.runOnUiThread(() -> notifyItemChanged(position));
                }
            });
            // Redraws the item now so it shows the new download state.
            notifyItemChanged(position);
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is none, 1 a return item and 2 a filter or head; all three layouts share
        // ItemHolder.
        int layout = viewType == 0 ? R.layout.item_effect_none : viewType == 1 ? R.layout.item_effect_return : R.layout.item_effect;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        if (position == 0) {
            itemHolder.bindNone();
        } else {
            itemHolder.bind(position, visibleFilters.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // With no filters there are no items at all, not even none.
        return visibleFilters != null && visibleFilters.size() > 0 ? visibleFilters.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 0;
        return visibleFilters.get(position - 1).returnItem ? 1 : 2;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView showIv;
        TextView nameTv;
        ProgressBar downloadPb;
        View maskView;
        ImageView selectedIv;
        ImageView vipIv;
        ImageView newIv;

        ItemHolder(@NonNull View view) {
            super(view);
            showIv = view.findViewById(R.id.iv_show);
            nameTv = view.findViewById(R.id.tv_name);
            downloadPb = view.findViewById(R.id.pb_download);
            maskView = view.findViewById(R.id.view_mask);
            selectedIv = view.findViewById(R.id.iv_selected);
            vipIv = view.findViewById(R.id.iv_menu_vip);
            newIv = view.findViewById(R.id.iv_new);
        }

        void bindNone() {
            maskView.setVisibility(selectedFilter == null ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(v -> selectNone());
        }

        void bind(int position, Filter f) {
            // Uses the cover from local storage when present, else its URL.
            String cover = f.isCoverExistSD() ? f.getSDCoverPath() : f.getCoverUrl();
            Glide.with(itemView).load(cover).into(showIv);
            // Falls back to white when no tag color was set, as for filters that never passed
            // through setFilters.
            int color = Color.parseColor(f.colorString != null ? f.colorString : "#ffffff");
            if (f.returnItem) {
                nameTv.setBackgroundColor(Color.BLACK);
                nameTv.setText(f.getTag());
                // Tapping the return item closes every group.
                itemView.setOnClickListener(v -> openGroup(null));
                return;
            }
            boolean inGroup = isInSelectedGroup(f);
            nameTv.setBackgroundColor(color);
            // A closed head is labelled with its tag, and a filter in the open group with its own
            // name.
            nameTv.setText(inGroup ? f.getShowName() : f.getTag());
            boolean selected = inGroup && f == selectedFilter;
            maskView.setBackgroundColor(color);
            maskView.setVisibility(selected ? View.VISIBLE : View.GONE);
            selectedIv.setVisibility(selected ? View.VISIBLE : View.GONE);
            selectedIv.setImageResource(selected ? R.drawable.icon_adjust : R.drawable.btn_choice);
            // The new badge shows only on closed heads.
            newIv.setVisibility(!inGroup && (f.newPublish || NewGroupConfig.isNewFilterGroup(f.tag)) ? View.VISIBLE : View.GONE);
            // As on effect heads, a closed tag with any free filter shows no VIP badge.
            vipIv.setVisibility(f.free || PurchaseManager.proUnlocked || (!inGroup && hasFreeFilter(f.tag)) ? View.GONE : View.VISIBLE);

            DownloadState state = EffectResourceManager.getInstance().getFilterStatus(f);
            // Heads show progress only while downloading; a failed download is shown only inside
            // the open group.
            downloadPb.setVisibility(state == DownloadState.ING || (state == DownloadState.FAIL && inGroup) ? View.VISIBLE : View.GONE);
            downloadPb.setSelected(state == DownloadState.ING);

            itemView.setOnClickListener(v -> onClick(position, f));
        }

        private void onClick(int position, Filter f) {
            // A head clears its new mark and opens its group via selectFilter. Inside the group,
            // locked filters are picked directly, and free or unlocked ones only when tryDownload
            // finds the LUT ready.
            if (!isInSelectedGroup(f)) {
                NewGroupConfig.removeNewFilterGroup(f.tag);
                selectFilter(position, f);
            } else if (!(f.free || PurchaseManager.proUnlocked) || !tryDownload(position, f)) {
                selectFilter(position, f);
            }
        }
    }
}
