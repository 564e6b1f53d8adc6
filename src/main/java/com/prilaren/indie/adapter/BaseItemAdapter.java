package com.prilaren.indie.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the item lists: the selected position (-1 for none) and the listener told of a pick.
 */
public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected int selectedPosition = -1;

    protected OnItemSelectListener<T> selectListener;

    public void setOnItemSelectedListener(OnItemSelectListener<T> listener) {
        selectListener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedPosition = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedPosition;
    }

    public interface OnItemSelectListener<T> {
        void onSelect(int position, T item);
    }
}
