/*
 * Shows music category tabs in a RecyclerView; the row at position 0 is a favourites tab with its
 * own holder. The current and prior tab are kept in selectedPosition and previousPosition, and
 * each change redraws only those two rows. It then notifies the favourites listener for position 0
 * or selectListener for the other positions. Selection comes from taps or from selectCategory,
 * selectNext and selectPrevious.
 */
package com.prilaren.indie.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.bean.LibMusicCategory;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class LibMusicCategoryAdapter extends BaseItemAdapter<LibMusicCategory> {

    private List<LibMusicCategory> categories;
    private CategoryClickListener listener;

    /**
     * Row selected before the last change, redrawn so it loses its highlight; -1 before any
     * change.
     */
    private int previousPosition = -1;

    public void setCategories(List<LibMusicCategory> categories) {
        this.categories = categories;
    }

    public void setOnCategoryClickListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range indexes return false, so selectNext and selectPrevious stop at the ends: with 5
     * categories and 4 selected, selectNext asks for 5 and gets false. Unlike a tap, this fires
     * the callback even when the position is already selected.
     */
    public boolean selectCategory(int selectedPosition) {
        if (categories == null
                || categories.size() <= selectedPosition
                || selectedPosition < 0) {
            return false;
        }
        previousPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;

        notifyItemChanged(this.selectedPosition);
        notifyItemChanged(previousPosition);

        if (selectedPosition == 0) {
            listener.onClickFavorites();
        } else {
            selectListener.onSelect(selectedPosition, categories.get(selectedPosition));
        }
        return true;
    }

    public boolean selectNext() {
        return selectCategory(selectedPosition + 1);
    }

    public boolean selectPrevious() {
        return selectCategory(selectedPosition - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_libmusic_category, parent, false);
        // Both holders share one layout; only the click handling differs.
        return viewType == 0 ? new FavoritesViewHolder(view) : new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CategoryViewHolder) holder).bind(categories.get(position), position);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 always gets type 0, the favourites holder.
        return position == 0 ? 0 : 1;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView lineView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_category);
            lineView = itemView.findViewById(R.id.iv_line);
        }

        public void bind(LibMusicCategory category, int position) {
            nameText.setText(category.getCategory());
            // The selected tab gets black text and a visible underline; the others get grey text
            // with no underline.
            if (selectedPosition == position) {
                nameText.setTextColor(Color.parseColor("#ff000000"));
                lineView.setVisibility(View.VISIBLE);
            } else {
                nameText.setTextColor(Color.parseColor("#ff999999"));
                lineView.setVisibility(View.GONE);
            }
            bindItemClick(category, position);
        }

        protected void bindItemClick(LibMusicCategory category, int position) {
            itemView.setOnClickListener(view -> {
                onCategoryClick(position, category, view);
            });
        }

        private void onCategoryClick(int position, LibMusicCategory category, View view) {
            // Tapping the tab that is already selected does nothing.
            if (selectedPosition == position) {
                return;
            }
            previousPosition = selectedPosition;
            selectedPosition = position;

            notifyItemChanged(selectedPosition);
            notifyItemChanged(previousPosition);

            if (selectListener != null) {
                selectListener.onSelect(position, category);
            }
        }
    }

    private class FavoritesViewHolder extends CategoryViewHolder {

        public FavoritesViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindItemClick(LibMusicCategory category, int position) {
            itemView.setOnClickListener(view -> onFavoritesClick(position, view));
        }

        /**
         * Same bookkeeping as a category tap, but it reports to onClickFavorites instead of
         * selectListener.
         */
        private void onFavoritesClick(int position, View view) {
            if (selectedPosition == position) {
                return;
            }
            previousPosition = selectedPosition;
            selectedPosition = position;

            notifyItemChanged(selectedPosition);
            notifyItemChanged(previousPosition);

            if (listener != null) {
                listener.onClickFavorites();
            }
        }
    }

    public interface CategoryClickListener {
        void onClickFavorites();
    }

}
