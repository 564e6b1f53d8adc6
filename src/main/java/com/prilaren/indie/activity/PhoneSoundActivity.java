/*
 * Lists the device's audio files sorted by title and returns the one the user taps to the caller
 * as a free Music. Loading and sorting run on a background thread, and the sorted list is posted
 * to the UI thread only if the activity still exists. A tap is accepted only when the file's
 * extension is in supportedExtensions, which onCreate fills before the list is loaded. The inner
 * comparator orders titles with Chinese characters compared by pinyin.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.indie.adapter.PhoneMediaAdapter;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.indie.config.PhoneMediaLoader;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PhoneSoundActivity extends BaseActivity implements PhoneMediaAdapter.OnMediaSelectListener {

    private RecyclerView recyclerView;
    private PhoneMediaAdapter mediaAdapter;
    /**
     * Lowercase extensions without the dot; onSelect lowercases the path's suffix before looking
     * it up, so song.MP3 matches mp3.
     */
    private Set<String> supportedExtensions = new HashSet<>(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_sound);
        getWindow().setBackgroundDrawable(null);
        initSupportedExtensions();
        setupViews();
        loadAlbums();
    }

    /*----------------------初始化---------------------*/

    private void setupViews() {
        recyclerView = findViewById(R.id.recycler_view);

        // 返回键
        findViewById(R.id.back_btn).setOnClickListener(this::onBackClicked);

        mediaAdapter = new PhoneMediaAdapter(this);
        recyclerView.setAdapter(mediaAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

    }

    private void loadAlbums() {
        // model 加载资源
        ThreadUtil.runBackground(this::loadPhoneMedia);
    }

    private void onBackClicked(View view) {
        finish();
    }


    /*----------------------数据处理---------------------*/

    @SuppressWarnings("unchecked")
    private void loadPhoneMedia() {
        List<PhoneMedia> medias;
        try {
            medias = PhoneMediaLoader.getInstance().getAudioMap().get("");
        } catch (Exception e) {
            // A failure while loading shows a toast and leaves the list unfilled.
            ToastUtils.showShortToast("load failed");
            e.printStackTrace();
            return;
        }
        Collections.sort(medias, new PinyinTitleComparator());

        // The load can outlast the activity, so nothing is posted once it is destroyed.
        if (isActivityDestroyed()) return;
        runOnUiThread(() -> showMedia(medias));
    }

    private void showMedia(List<PhoneMedia> phoneMedias) {
        mediaAdapter.setMediaList(phoneMedias);
    }

    private void initSupportedExtensions() {
        supportedExtensions.add("mp3");
        supportedExtensions.add("wav");
        supportedExtensions.add("m4a");
        supportedExtensions.add("aac");
        supportedExtensions.add("ogg");
        supportedExtensions.add("flac");
        supportedExtensions.add("wma");
        supportedExtensions.add("ape");
    }

    /*----------------- 点击事件------------------------------*/

    @Override
    public void onSelect(PhoneMedia media) {
        if (media.path == null) {
            return;
        }
        // Takes the text after the last dot; a path with no dot yields the whole path, since
        // lastIndexOf gives -1 and the substring starts at 0, which fails the lookup for any
        // normal path.
        String ext = media.path.substring(media.path.lastIndexOf(".") + 1);
        if (!supportedExtensions.contains(ext.toLowerCase())) {
            ToastUtils.showShortToast(getString(R.string.format_not_support));
            return;
        }

        Music music = new Music();
        music.free = true;
        music.path = media.path;

        // The MusicActivity component only carries the extra; MusicActivity reads the music extra
        // in onActivityResult.
        Intent data = new Intent(this, MusicActivity.class);
        data.putExtra("music", music);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaAdapter != null) {
            // Stops any preview the adapter is playing once the screen goes away.
            mediaAdapter.stopPlayback();
        }
    }

    /*-----------------比较器-----------------------------*/

    public class PinyinTitleComparator implements Comparator {


        /**
         * Raw Comparator, so compare casts both arguments to PhoneMedia and throws
         * ClassCastException for anything else.
         */
        @Override
        public int compare(Object o1, Object o2) {
            PhoneMedia m1 = (PhoneMedia) o1;
            PhoneMedia m2 = (PhoneMedia) o2;
            return compareTitles(m1, m2);
        }

        /**
         * Order: a null title sorts after any titled one. A title starting with a digit sorts
         * after one that does not. Otherwise characters are compared one by one by pinyin, and a
         * common prefix puts the shorter title first.
         */
        public int compareTitles(PhoneMedia m1, PhoneMedia m2) {
            String name1 = m1.title;
            String name2 = m2.title;

            if (name1 == null || name2 == null) {
                // Both null gives 0 and one null gives +1 for that side, so name1 null against "a"
                // returns 1 - 0 = 1 and the null title goes last.
                return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);
            }

            // The digit rule applies only when both titles are non-empty; an empty title skips to
            // the loop and ends up first by the length rule.
            if (name1.length() > 0 && name2.length() > 0) {
                char f1 = name1.charAt(0);
                char f2 = name2.charAt(0);

                boolean digit1 = f1 >= '0' && f1 <= '9';
                boolean digit2 = f2 >= '0' && f2 <= '9';
                if (digit1 && !digit2) {
                    return 1;
                } else if (!digit1 && digit2) {
                    return -1;
                }
            }

            for (int i = 0; i < name1.length(); i++) {
                if (i >= name2.length()) {
                    break;
                }

                char c1 = name1.charAt(i);
                char c2 = name2.charAt(i);

                if (Character.isSupplementaryCodePoint(c1)
                        || Character.isSupplementaryCodePoint(c2)) {
                    if (c1 != c2) {
                        return c1 - c2;
                    }
                    continue;
                }

                // pinyin4j returns no reading for characters that are not Chinese, which toPinyin
                // turns into null.
                String s1 = toPinyin(c1);

                String s2 = toPinyin(c2);

                // A character with a reading sorts before one without at the same position, so a
                // Chinese character comes before a Latin letter.
                if (s1 == null && s2 != null) {
                    return 1;
                } else if (s1 != null && s2 == null) {
                    return -1;
                }

                // When neither has a reading the two characters are compared as one-character
                // strings.
                if (s1 == null) {
                    s1 = "" + c1;
                }
                if (s2 == null) {
                    s2 = "" + c2;
                }

                // Case is ignored first and used only as a tie-break: "a" against "A" is equal
                // lowercased, then "a".compareTo("A") is 32, so the uppercase title sorts first.
                if (!s1.toLowerCase().equals(s2.toLowerCase())) {
                    return s1.toLowerCase().compareTo(s2.toLowerCase());
                } else {
                    if (!s1.equals(s2)) {
                        return s1.compareTo(s2);
                    }
                }
            }

            // When all shared positions are equal the shorter title comes first, so "ab" against
            // "abc" gives -1.
            return name1.length() - name2.length();
        }

        private String toPinyin(char c) {
            String[] pinyinArr = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyinArr == null) {
                return null;
            }
            // A character with several readings is sorted by the first one pinyin4j lists.
            return pinyinArr[0];
        }

    }
}
