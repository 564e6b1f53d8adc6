/*
 * Drives a new install through the consent dialog and the intro pager, with one scenario per test,
 * run in name order so that tests a and b leave the agreement unaccepted and test c accepts it
 * last. Each test calls AppDriver.startFresh, finds the showing dialog through shown, and clicks
 * its views by resource id. The consent text's two links must open the web page activity with
 * EffectResourceManager's privacy and user agreement URLs. Disagreeing must kill the app's own
 * process. After agreeing, the intro stays up until the Start button on its third page opens
 * MainActivity.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.SplashDialog;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.wx.WxBillingHelper;
import com.ryzenrise.indie.cn.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import android.text.Spanned;

/** A new device: the intro and the consent dialog; the agreement is accepted by the last test only. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstLaunchTest extends AppTest {

    /**
     * Returns the first dialog of the given class that Robolectric recorded as shown and that is
     * still showing, or null if there is none. It runs on the main thread, which owns dialog
     * state.
     */
    private static <T extends Dialog> T shown(Class<T> cls) {
        return AppDriver.onMain(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (cls.isInstance(d) && d.isShowing()) {
                    return cls.cast(d);
                }
            }
            return null;
        });
    }

    /** The button of the intro page that shows the given text. */
    private static TextView buttonOfPage(ViewPager pager, String text) {
        // Pages are matched by their own text, not by index, because the pager's children are the
        // pages it has laid out and need not be in page order. It throws when none of the laid-out
        // children shows the text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView shown = pager.getChildAt(i).findViewById(R.id.tv_text);
            if (text.contentEquals(shown.getText())) {
                return pager.getChildAt(i).findViewById(R.id.tv_button);
            }
        }
        throw new AssertionError("no intro page shows " + text);
    }

    @Test
    public void a_consentLinksOpenThePrivacyAndTermsPages() {
        AppDriver.startFresh();
        InteractDialog consent = shown(InteractDialog.class);
        TextView content = consent.findViewById(R.id.tv_tip_content);
        // The consent text is a Spanned whose ClickableSpans are the links, returned in text
        // order. So index 0 must be the privacy link and index 1 the terms link, as the asserts
        // below expect.
        ClickableSpan[] links = AppDriver.onMain(() -> ((Spanned) content.getText())
                .getSpans(0, content.getText().length(), ClickableSpan.class));
        assertEquals(2, links.length);

        AppDriver.onMain(() -> links[0].onClick(content));
        WebViewActivity page = AppDriver.waitFor(WebViewActivity.class);
        assertEquals(EffectResourceManager.getInstance().getPrivacyUrl(), page.getIntent().getStringExtra("url"));
        // Going back closes the first web page, so the second waitFor finds the page opened by the
        // second link.
        AppDriver.click(page, R.id.iv_back);

        AppDriver.onMain(() -> links[1].onClick(content));
        page = AppDriver.waitFor(WebViewActivity.class);
        assertEquals(EffectResourceManager.getInstance().getUserAgreementUrl(),
                page.getIntent().getStringExtra("url"));
    }

    @Test
    public void b_disagreeEndsTheApp() {
        AppDriver.startFresh();
        InteractDialog consent = shown(InteractDialog.class);
        AppDriver.click(consent.findViewById(R.id.tv_inactive));
        // ShadowProcess records the kill instead of ending the test JVM, so the test can assert on
        // it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(WxBillingHelper.getInstance().isAgreementAccepted());
    }

    @Test
    public void c_introPagesThenAgreeThenStartOpenTheCamera() {
        AppDriver.startFresh();
        SplashDialog intro = shown(SplashDialog.class);
        // The consent dialog sits over the intro, so it is answered before the intro's pages are
        // used.
        AppDriver.click(shown(InteractDialog.class).findViewById(R.id.tv_active));
        assertTrue(WxBillingHelper.getInstance().isAgreementAccepted());
        // the intro stays until its last page's Start
        AppDriver.pause(1000);
        assertTrue(intro.isShowing());

        ViewPager pager = intro.findViewById(R.id.view_pager);
        int[] texts = {R.string.splash_text1, R.string.splash_text2, R.string.splash_text3};
        // On each of the three pages, the first two buttons read Next and move the pager to the
        // following item. The third reads Start and leaves for the camera screen, so no pager
        // position is checked after it.
        for (int page = 0; page < 3; page++) {
            String expected = intro.getContext().getString(texts[page]);
            TextView button = AppDriver.onMain(() -> buttonOfPage(pager, expected));
            assertEquals(intro.getContext().getString(page < 2 ? R.string.splash_next : R.string.splash_start),
                    button.getText().toString());
            AppDriver.click(button);
            if (page < 2) {
                assertEquals(page + 1, (int) AppDriver.onMain(pager::getCurrentItem));
            }
        }
        AppDriver.waitFor(MainActivity.class);
    }
}
