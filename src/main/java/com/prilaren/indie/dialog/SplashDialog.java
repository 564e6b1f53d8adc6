/*
 * Full-screen onboarding pager of three video pages with one indicator dot per page. Selecting a
 * page moves the selected dot and restarts that page's video through the adapter, and the
 * adapter's next callback either advances one page or, on the last page, calls the
 * SplashFinishListener. The dialog cannot be cancelled and does not dismiss itself, so closing it
 * is left to the finish listener.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.prilaren.indie.adapter.SplashPagerAdapter;
import com.prilaren.indie.bean.SplashPage;
import com.prilaren.indie.util.ScreenUtils;
import com.ryzenrise.indie.cn.R;

import java.util.LinkedList;
import java.util.List;

public class SplashDialog extends BaseDialog {
    private ViewPager viewPager;
    private SplashPagerAdapter adapter;

    private SplashFinishListener listener;

    public SplashDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_splash);
        // Removes the window background so only the layout's content is drawn.
        getWindow().setBackgroundDrawable(null);
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        // List order sets page order; only the last page uses the start label instead of next.
        SplashPage page1 = new SplashPage("splash_1.mp4", getContext().getString(R.string.splash_text1),
                getContext().getString(R.string.splash_next));
        SplashPage page2 = new SplashPage("splash_2.mp4", getContext().getString(R.string.splash_text2),
                getContext().getString(R.string.splash_next));
        SplashPage page3 = new SplashPage("splash_3.mp4", getContext().getString(R.string.splash_text3),
                getContext().getString(R.string.splash_start));
        List<SplashPage> splashPages = new LinkedList<>();
        splashPages.add(page1);
        splashPages.add(page2);
        splashPages.add(page3);
        adapter = new SplashPagerAdapter(getContext(), splashPages);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        LinearLayout pointers = findViewById(R.id.ll_pointers);
        for (int i = 0; i < splashPages.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.selector_splash_pointer);
            // Each dot is 12dp square with 8dp on either side, so three dots span 3 × (12 + 16) =
            // 84dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2px(12.0f),
                    ScreenUtils.dp2px(12.0f));
            params.leftMargin = ScreenUtils.dp2px(8.0f);
            params.rightMargin = ScreenUtils.dp2px(8.0f);
            pointers.addView(imageView, params);
            // Only the first dot starts selected, matching the pager's first page.
            imageView.setSelected(i == 0);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot, the one at position, ends up selected.
                for (int i = 0; i < pointers.getChildCount(); i++) {
                    pointers.getChildAt(i).setSelected(position == i);
                }
                adapter.restartVideo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adapter.setNextListener(position -> {
            // With three pages, position 2 finishes, while positions 0 and 1 move to 1 and 2.
            if (position == splashPages.size() -1){
                // The listener is read at tap time, so setListener may be called any time before
                // the last page's button is tapped.
                if (listener != null)
                    listener.onFinish();
            } else
                viewPager.setCurrentItem(position + 1);
        });
    }


    public void setListener(SplashFinishListener listener) {
        this.listener = listener;
    }

    public interface SplashFinishListener {
        void onFinish();
    }
}
