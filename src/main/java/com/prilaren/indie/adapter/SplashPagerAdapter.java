/*
 * Drives a splash ViewPager whose pages are all built in the constructor. Each page has a
 * looping-style video area sized to the screen, a caption and a next button. `instantiateItem` and
 * `destroyItem` only attach or detach these prebuilt views, so each page object lives as long as
 * the adapter. Destroying a page releases its video player. `restartVideo` seeks a page's video
 * back to the start. The next button reports its page index to `OnSplashNextListener`.
 */
package com.prilaren.indie.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.prilaren.indie.bean.SplashPage;
import com.prilaren.indie.view.SilentVideoView;
import com.ryzenrise.indie.cn.R;

import java.util.ArrayList;
import java.util.List;

public class SplashPagerAdapter extends PagerAdapter {

    public interface OnSplashNextListener {

        void onClickNext(int index);
    }

    public class SplashPageHolder {
        public View view;
        public SilentVideoView video;
    }

    private Context context;
    /**
     * One holder per splash page, in the order given to the constructor; the holder's view also
     * serves as the pager's key object.
     */
    private List<SplashPageHolder> pages;

    private OnSplashNextListener listener;


    /**
     * Pages are inflated eagerly. Each page's index is fixed here and later reported by its next
     * button.
     */
    public SplashPagerAdapter(Context context, List<SplashPage> splashPages) {
        this.context = context;
        pages = new ArrayList<>(splashPages.size());
        for (int i = 0; i < splashPages.size(); i++) {
            SplashPage sp = splashPages.get(i);
            SplashPageHolder holder = createPage(context, i, sp);
            pages.add(holder);
        }
    }


    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // `instantiateItem` returns the page view itself, so identity comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // `addView` throws if the child already has a parent, so a page still attached to a
        // container is not added again.
        if (pages.get(position).view != null && pages.get(position).view.getParent() == null) {
            container.addView(pages.get(position).view);
        }

        return pages.get(position).view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is detached but kept in `pages`, so a later `instantiateItem` can attach it
        // again. Any exception from releasing the player is printed and does not stop the removal.
        try {
            pages.get(position).video.releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        container.removeView(pages.get(position).view);
    }

    public void setNextListener(OnSplashNextListener l) {
        listener = l;
    }

    /**
     * Out-of-range positions are ignored; an exception from seeking is printed instead of
     * propagating.
     */
    public void restartVideo(int position) {
        if (position < 0 || position >= pages.size()) {
            return;
        }

        try {
            pages.get(position).video.seekTo(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the window service is unavailable, the returned metrics keep their default values.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public SplashPageHolder createPage(Context context, int position, SplashPage sp) {
        final View page = LayoutInflater.from(context).inflate(R.layout.viewpage_item_splash,null);
        final SilentVideoView video = page.findViewById(R.id.view_video);
        final TextView text = page.findViewById(R.id.tv_text);
        final TextView button = page.findViewById(R.id.tv_button);
        final RelativeLayout videoLayout = page.findViewById(R.id.rl_video);

        ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
        lp.width = getDisplayMetrics(context).widthPixels;
        // The video area is 9:16 portrait at full screen width; for example, a width of 1080 px
        // gives a height of 1920 px.
        lp.height =(int) (lp.width*16f/9f);
        videoLayout.setLayoutParams(lp);

        video.setVideoAssetsPath(sp.getAssetsPath());
        // Each video starts as soon as it is prepared, without waiting for its page to be shown.
        video.setOnPreparedListener(mp -> onVideoPrepared(video, mp));

        text.setText(sp.text);
        button.setText(sp.buttonText);
        button.setOnClickListener(v -> onNextClick(position, v));

        SplashPageHolder holder = new SplashPageHolder();
        holder.view = page;
        holder.video = video;
        return holder;
    }

    private static void onVideoPrepared(SilentVideoView video, MediaPlayer mp) {
        video.start();
    }

    private void onNextClick(int index, View v) {
        if (listener != null) {
            listener.onClickNext(index);
        }
    }
}
