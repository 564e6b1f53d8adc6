/*
 * Shows the music library as a horizontal strip of categories, with a favorites category always
 * inserted at position 0, above a vertical list of the selected category's tracks. Choosing a
 * track, or importing one through PhoneSoundActivity, turns it into a Music placed in the result
 * intent, and the activity finishes. The selected category index is kept in
 * AppState.musicCategoryIndex, written on each selection and restored after onCreate by two
 * chained 20 ms posts. Stopping halts preview playback, and only a finishing stop resets the track
 * adapter and saves favorites on a background thread.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prilaren.indie.AppState;
import com.prilaren.indie.adapter.LibMusicAdapter;
import com.prilaren.indie.adapter.LibMusicCategoryAdapter;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.LibMusicCategory;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseActivity {
    @BindView(R.id.tv_title)
    TextView titleTv;
    @BindView(R.id.rv_categories)
    SmartRecyclerView categoriesRv;
    @BindView(R.id.rv_musics)
    SmartRecyclerView musicsRv;
    @BindView(R.id.rl_no_favorites)
    RelativeLayout noFavoritesPanel;
    @BindView(R.id.tv_import)
    TextView importTv;

    /**
     * Favorites category, either from RemoteConfigManager or a locally built empty one; it sits at
     * category index 0 and is what saveFavorites writes.
     */
    private LibMusicCategory favoriteCategory;

    private LibMusicCategoryAdapter adapter;

    private LibMusicAdapter musicAdapter;
    /**
     * Swipe detector on raw screen coordinates: a right swipe selects the previous category, or
     * leaves the screen when there is none, and a left swipe selects the next.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float startX;
        private float startY;
        private long startTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    startTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    float distanceX = event.getRawX() - startX;
                    float distanceY = event.getRawY() - startY;
                    // 判断是否水平滑动的
                    boolean slideHorizon = (Math.abs(distanceX) > 150 && Math.abs(distanceX) > Math.abs(distanceY * 2)
                            && System.currentTimeMillis() - startTime < 300);
                    if (slideHorizon) {
                        if (distanceX > 0) {
                            // 从左向右滑动
                            if (!adapter.selectPrevious()) {
                                // When selectPrevious returns false the swipe is treated as a back
                                // press.
                                clickBack();
                            }
                        } else {
                            // 从右向左滑动
                            adapter.selectNext();
                        }
                    }
                    break;
            }
            // Returning true consumes every event, so the view it is attached to gets no normal
            // touch handling.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music);
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);
        initEmptyState();
        setupViews();

        // 恢复获取焦点的分类
        categoriesRv.postDelayed(this::restoreCategoryScroll, 20);
    }

    /**
     * Runs 20 ms after onCreate so the category list has been laid out. AppState.musicCategoryIndex is an index
     * that counts the favorite at 0.
     */
    private void restoreCategoryScroll() {
        adapter.selectCategory(AppState.musicCategoryIndex);
        categoriesRv.scrollToPosition(AppState.musicCategoryIndex);
        // A second delay lets scrollToPosition bring the item into layout before the smooth scroll
        // centers it.
        categoriesRv.postDelayed(this::scrollToSelectedCategory, 20);
    }

    private void scrollToSelectedCategory() {
        // The posted callback can run after the activity is gone, so it does nothing then.
        if (isActivityDestroyed()) return;
        categoriesRv.smoothScrollToCenter(AppState.musicCategoryIndex);
    }

    /// ------------------------------------初始化--------------------------------------------
    private void setupViews() {
        favoriteCategory = RemoteConfigManager.getInstance().getFavoriteMusicCategory();
        // A missing favorites category is replaced by an empty one so the strip always has an
        // entry at 0.
        if (favoriteCategory == null) {
            favoriteCategory = new LibMusicCategory();
            favoriteCategory.category = "Favorite";
            favoriteCategory.categoryZh = "收藏";
            favoriteCategory.musics = new ArrayList<>(5);
        }
        // A favorites category without a Chinese label gets the default one.
        if (favoriteCategory.categoryZh == null) {
            favoriteCategory.categoryZh = "收藏";
        }

        List<LibMusicCategory> categories = RemoteConfigManager.getInstance().getLibMusicCategories();
        // Inserting at 0 shifts every remote category up by one in the strip.
        categories.add(0, favoriteCategory);
        adapter = new LibMusicCategoryAdapter();
        adapter.setCategories(categories);
        categoriesRv.setAdapter(adapter);
        categoriesRv.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        musicAdapter = new LibMusicAdapter();
        // The track adapter receives the favorites list object itself, the same list saveFavorites
        // later passes on through favoriteCategory.
        musicAdapter.setSelectedList(favoriteCategory.musics);
        musicsRv.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        musicsRv.setAdapter(musicAdapter);
        // No item animator, so rows are not animated when the list is swapped.
        musicsRv.setItemAnimator(null);

        setupListeners();
        setupMusicCallbacks();
    }

    private void setupListeners() {
        adapter.setOnItemSelectedListener((position, libMusicCategory) -> MusicActivity.this.onCategorySelected(position, libMusicCategory));

        adapter.setOnCategoryClickListener(() -> {
            MusicActivity.this.showCategoryMusics();
        });
    }

    private void onCategorySelected(int position, LibMusicCategory libMusicCategory) {
        // A null category or a not yet created track adapter leaves the screen unchanged.
        if (libMusicCategory == null || musicAdapter == null) {
            return;
        }
        noFavoritesPanel.setVisibility(View.GONE);
        // A remote category passes its name and false, while the favorites path below passes an
        // empty name and true.
        musicAdapter.setMusicList(libMusicCategory.musics, libMusicCategory.category, false);
        AppState.musicCategoryIndex = position;
        categoriesRv.smoothScrollToCenter(position);
    }

    private void showCategoryMusics() {
        if (musicAdapter == null) return;
        // Favorites live at index 0, so the stored index is reset and the strip jumps there
        // without animation.
        AppState.musicCategoryIndex = 0;
        categoriesRv.scrollToCenter(0);
        // With no favorites the empty panel is shown and the list is cleared with null.
        if (favoriteCategory == null || favoriteCategory.musics == null || favoriteCategory.musics.size() <= 0) {
            noFavoritesPanel.setVisibility(View.VISIBLE);
            musicAdapter.setMusicList(null, "", true);
            return;
        }
        noFavoritesPanel.setVisibility(View.GONE);
        musicAdapter.setMusicList(favoriteCategory.musics, "", true);
    }

    private void setupMusicCallbacks() {
        musicAdapter.setOnMusicClickListener(new LibMusicAdapter.OnMusicClickListener() {
            @Override
            public void onMusicClick(LibMusic music) {
                if (music == null) {
                    return;
                }
                // 返回结果
                Music m = new Music();
                // The library entry's filename is resolved to a local file through
                // EffectResourceManager, and only that path plus the free flag, category and
                // display name travel back.
                m.path = EffectResourceManager.getInstance().getMusicFile(music.filename).getPath();
                m.free = music.free;
                m.libMusicCategory = music.originalCategory;
                m.libMusicName = music.showName;
                finishWithMusic(m);
            }

            @Override
            public void onVipMusicClick(LibMusic music) {
                // A VIP-only track opens VipActivity instead of returning a result, and this
                // screen stays open.
                VipActivity.start(MusicActivity.this, 6);
                AnalyticsHelper.logEvent("内购_编辑页音乐进入");
            }
        });
    }

    private void initEmptyState() {

    }

    ///  -----------------------------------点击事件---------------------------------------------
    @OnClick(R.id.ll_import_music)
    void clickImportMusic() {
        Intent intent = new Intent(this, PhoneSoundActivity.class);
        // Request code 100, though onActivityResult does not check it.
        startActivityForResult(intent, 100);
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        if (isActivityDestroyed()) return;
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result carrying a music extra finishes this screen with it; a result without one
        // is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 拿到 phoneSoundActivity 选择的音乐
        Music music = data.getParcelableExtra("music");
        if (music == null) return;
        finishWithMusic(music);
    }

    //  -----------------------------------数据------------------------------------------------
    private void finishWithMusic(Music music) {
        // The EditActivity component only carries the extra back; setResult must come before
        // finish for the caller to receive it.
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("music", music);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveFavoritesAsync() {
        // Guarantees saveFavorites gets a non-null category even if setupViews never ran.
        if (favoriteCategory == null) {
            favoriteCategory = new LibMusicCategory();
            favoriteCategory.category = "Favorite";
            favoriteCategory.categoryZh = "收藏";
            favoriteCategory.musics = new ArrayList<>(1);
        }
        ThreadUtil.runBackground(this::saveFavorites);
    }

    private void saveFavorites() {
        RemoteConfigManager.getInstance().saveFavoriteMusics(favoriteCategory);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops on every stop, including when PhoneSoundActivity or VipActivity covers
        // this screen, and rows are rebound afterwards.
        if (musicAdapter != null) {
            musicAdapter.stopPlayback();
            musicAdapter.notifyDataSetChanged();
        }
        // Reset and save happen only when the activity is finishing, so returning from a covering
        // screen keeps the adapter and favorites in memory.
        if (isFinishing()) {
            releaseMusicAdapter();
            saveFavoritesAsync();
        }
    }


    private void releaseMusicAdapter() {
        if (musicAdapter == null) return;
        musicAdapter.reset();
    }


}
