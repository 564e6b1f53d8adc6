/*
 * Horizontal scrolling mode switch with two labelled items, video and photo, placed between two
 * blank spacers; the selected item is centred, bold and drawn in the selected colour. Taps, and
 * scrolls that reach either end, report the item's label to a MenuItemClickListener. The selection
 * itself changes only through selectVideo and selectPhoto, which scroll to an end and rebind the
 * items. A scroll that stops short of either end snaps back to the end of the current selection.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.util.ScreenUtils;
import com.ryzenrise.indie.cn.R;

public class ModeMenuView extends RecyclerView {

    /**
     * Positions 0 and 3 are spacers; indexes 1 and 2 hold the localized labels that listeners
     * receive and that isVideoItem and isPhotoItem compare against. The field initializer runs
     * after the superclass constructor, so getResources is already usable here.
     */
    public String[] menuItems = {
            "",
            getResources().getString(R.string.menue_video),
            getResources().getString(R.string.menue_photo),
            "",
    };

    private MenuAdapter adapter;

    private MenuItemClickListener clickListener;

    private Paint paint;

    private int selectedColor;
    private int unselectedColor;
    private int selectedIndex;
    private float shadowRadius;

    public ModeMenuView(Context context) {
        this(context, null);
    }

    public ModeMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        unselectedColor = Color.parseColor("#CAC5CB");
        selectedColor = Color.parseColor("#ffffff");
        // Index into menuItems: 1 is video, 2 is photo.
        selectedIndex = 1;
        shadowRadius = 2;

        // The scroll position is not saved and restored with instance state, so a recreated view
        // starts from these defaults.
        setSaveEnabled(false);
        initView();
    }

    private void initView() {
        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        adapter = new MenuAdapter();
        setAdapter(adapter);

        paint = new Paint();
        paint.setTextSize(20);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        initScrollListener();
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * 0.5f), (int) (velocityY * 0.5f));
    }

    public boolean isVideoItem(String menuItem) {
        return menuItems[1].equals(menuItem);
    }

    public boolean isPhotoItem(String menuItem) {
        return menuItems[2].equals(menuItem);
    }

    /**
     * Scrolling to the left spacer brings the video item to the centre; the rebind is posted, so
     * it runs after this call returns and restyles the labels with the new index.
     */
    public void selectVideo() {
        smoothScrollToPosition(0);
        selectedIndex = 1;
        post(this::refreshVideo);
    }

    private void refreshVideo() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirrors selectVideo: scrolling to the spacer at position 3 centres the photo item.
     */
    public void selectPhoto() {
        smoothScrollToPosition(3);
        selectedIndex = 2;
        post(this::refreshPhoto);
    }

    private void refreshPhoto() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }


    /**
     * Values are Color.parseColor strings such as "#ffffff"; they show up on the posted rebind.
     */
    public void setColors(String selectedColorStr, String unselectedColorStr) {
        selectedColor = Color.parseColor(selectedColorStr);
        unselectedColor = Color.parseColor(unselectedColorStr);
        post(this::refreshColors);
    }

    private void refreshColors() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setColors, this requests no rebind, so the new radius applies only at the next bind.
     */
    public void setShadow(boolean shadow) {
        shadowRadius = shadow ? 2 : 0;
    }

    private class MenuAdapter extends Adapter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type equals the position, so each of the four positions gets its own
            // holder, and types 0 and 3 are the spacers. If dp2px(27) returns 54 and the parent is
            // 360 px wide, a spacer is 180 − 54 = 126 px.
            if (viewType == 0 || viewType == menuItems.length - 1) {
                // Spacer so the first/last real item can be centered
                View emptyView = new View(getContext());
                int emptyWidth = (int) (parent.getMeasuredWidth() / 2.0f - ScreenUtils.dp2px(27));
                emptyView.setLayoutParams(new LayoutParams(emptyWidth, parent.getMeasuredHeight()));
                return new EmptyViewHolder(emptyView);
            } else {
                LinearLayout itemView = new LinearLayout(getContext());
                return new ModeMenuView.MenuItemViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The holder is never returned to the pool for reuse.
            holder.setIsRecyclable(false);
            if (holder instanceof MenuItemViewHolder) {
                ((MenuItemViewHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemCount() {
            return menuItems != null ? menuItems.length : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    private class MenuItemViewHolder extends ViewHolder{

        private TextView label;

        public MenuItemViewHolder(LinearLayout itemView) {
            super(itemView);
        }

        public void bind(int position) {
            label = new TextView(itemView.getContext());
            LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            ((LinearLayout) itemView).addView(label, tvParam);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ScreenUtils.dp2px(50), ScreenUtils.dp2px(50));
            // Video gets 2 dp of margin on both sides; photo gets 3 dp on the left and none on the
            // right.
            param.leftMargin = position == 1 ? ScreenUtils.dp2px(2) : ScreenUtils.dp2px(3);
            param.rightMargin = position == 2 ? 0 : ScreenUtils.dp2px(2);
            param.gravity = Gravity.CENTER;
            itemView.setLayoutParams(param);
            ((LinearLayout) itemView).setGravity(Gravity.CENTER);

            label.setText(menuItems[position]);
            label.setTextSize(12);
            label.setPadding(1, 1, 1, 1);

            try {
                // Only the item whose position equals selectedIndex gets the bold typeface and the
                // selected colour.
                label.setTypeface(selectedIndex == position ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.DEFAULT);
                label.setTextColor(selectedIndex == position ? selectedColor : unselectedColor);
                label.setShadowLayer(shadowRadius, 1, 1, Color.parseColor("#373737"));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            itemView.setOnClickListener(v -> {
                onItemClick(position, v);
            });
        }

        private void onItemClick(int position, View v) {
            // Tapping the item already selected does nothing; any other tap only reports its
            // label.
            if (selectedIndex == position) {
                return;
            }
            if (clickListener != null) {
                clickListener.clickMenuItem(menuItems[position]);
            }
        }
    }

    private class EmptyViewHolder extends ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private void initScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // onScrolled runs on every scroll step, so the listener can get the same label
                // many times during one swipe. Position 0 fully visible means the left end, with
                // video centred; position 3 fully visible means the right end, with photo centred.
                int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                if (firstItemPosition == 0) {
                    if (clickListener != null) {
                        clickListener.clickMenuItem(menuItems[1]);
                    }
                }
                else if (lastItemPosition == 3) { // 最右都显示了 就写3
                    if (clickListener != null) {
                        clickListener. clickMenuItem(menuItems[2]);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //滑动结束后，动画是 idle 这个state
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // At either end nothing is done; otherwise the view snaps to the end of the
                    // current selection, the left spacer for video or the last position for photo.
                    if (firstItemPosition == 0 || lastItemPosition == 3) {
                        return;
                    }
                    smoothScrollToPosition(selectedIndex == 1 ? 0 : menuItems.length - 1);
                }
            }
        });
    }

    public void setClickMenuItemListener(MenuItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface MenuItemClickListener {
        void clickMenuItem(String item);
    }
}
