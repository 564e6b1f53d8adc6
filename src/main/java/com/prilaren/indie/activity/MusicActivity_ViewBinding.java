/*
 * Binds the music screen's title, two recycler views, empty-favorites panel and import label into
 * MusicActivity, and routes taps on the import row and back button to clickImportMusic and
 * clickBack. unbind nulls those fields, detaches both listeners and throws if called again.
 */
package com.prilaren.indie.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prilaren.indie.view.SmartRecyclerView;
import com.ryzenrise.indie.cn.R;

public class MusicActivity_ViewBinding implements Unbinder {
    private MusicActivity target;

    /**
     * These two views have handlers but no activity field, so this binding holds the only
     * reference unbind uses to detach them.
     */
    private View importMusicView;
    private View backView;

    /**
     * Throws if any of the seven ids is absent from source or a typed view has another class.
     */
    public MusicActivity_ViewBinding(final MusicActivity target, View source) {
        this.target = target;

        target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTv'", TextView.class);
        target.categoriesRv = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'categoriesRv'", SmartRecyclerView.class);
        target.musicsRv = Utils.findRequiredViewAsType(source, R.id.rv_musics, "field 'musicsRv'", SmartRecyclerView.class);
        target.noFavoritesPanel = Utils.findRequiredViewAsType(source, R.id.rl_no_favorites, "field 'noFavoritesPanel'", RelativeLayout.class);
        target.importTv = Utils.findRequiredViewAsType(source, R.id.tv_import, "field 'importTv'", TextView.class);
        View view;
        // Only a handler is bound for ll_import_music, so the layout needs the id but its class
        // does not matter.
        view = Utils.findRequiredView(source, R.id.ll_import_music, "method 'clickImportMusic'");
        importMusicView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickImportMusic();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        MusicActivity target = this.target;
        // Clearing target before the rest makes a second unbind throw here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTv = null;
        target.categoriesRv = null;
        target.musicsRv = null;
        target.noFavoritesPanel = null;
        target.importTv = null;

        importMusicView.setOnClickListener(null);
        importMusicView = null;
        backView.setOnClickListener(null);
        backView = null;
    }
}
