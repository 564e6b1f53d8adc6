/*
 * Renders one step of a refund's progress timeline. The constructor inflates a row and inserts it
 * into the parent at the given index, and bind fills the time, status icon, title and detail from
 * a WechatRefundProgress. The icon depends on the step's status and on whether it is the last row.
 * A refused step with a short text also shows styled detail and an optional refund-again action.
 * Detail text may carry <br/> line breaks, <b>…<b/> bold tags, and opening and closing tags with a
 * six-character color code, either plain or bold, which buildStyledText turns into spans.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.message.callback.ActionCallback;
import com.prilaren.feedback.refund.model.WechatRefundProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RefundProgressItemView {
    private Context context;
    private View rootView;

    private ImageView statusIcon;
    private TextView titleText, contentText, timeText, refundAgainText;

    public RefundProgressItemView(Context context, ViewGroup parent, int index) {
        this.context = context;

        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_progress_bar_item, parent, false);
        parent.addView(this.rootView, index);

        statusIcon = rootView.findViewById(R.id.iv_status);
        titleText = rootView.findViewById(R.id.tv_title);
        contentText = rootView.findViewById(R.id.tv_content);
        refundAgainText = rootView.findViewById(R.id.tv_refund_again);
        timeText = rootView.findViewById(R.id.tv_time);
    }

    public void bind(WechatRefundProgress progress) {
        bind(progress, false);
    }

    /**
     * Binds a past (not current) step that has no refund-again action or callback.
     */
    public void bind(WechatRefundProgress progress, boolean isLast) {
        bind(progress, false, false, null, isLast);
    }

    public void bind(WechatRefundProgress progress, boolean isCurrent, boolean canRefundAgain, ActionCallback callback, boolean isLast) {
        // gmtCreate is read as epoch milliseconds and formatted in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(progress.gmtCreate);
        String timeStr = format.format(date);

        timeText.setText(timeStr);
        // A current step only updates the time and icon, so its title and content stay as the
        // layout or an earlier bind left them. The icon is the "now" one only when the step is
        // also the last row.
        if (isCurrent) {
            statusIcon.setImageResource(isLast ? R.drawable.feedback_icon_now : R.drawable.feedback_icon_await);
        } else {
            // Status 0 hides the content and status 1 shows a fixed success text. Any status other
            // than 0, 1 or 2 sets only the time.
            if (progress.progressStatus == 0) {
                statusIcon.setImageResource(R.drawable.feedback_icon_await);
                titleText.setText(context.getString(R.string.text_submit_suc));
                contentText.setVisibility(View.GONE);
            } else if (progress.progressStatus == 1) {
                statusIcon.setImageResource(isLast ? R.drawable.feedback_icon_refund : R.drawable.feedback_icon_await);
                titleText.setText(context.getString(R.string.text_refund_success));
                contentText.setText(context.getString(R.string.content_refund_suc));
            } else if (progress.progressStatus == 2) {
                String refuseReason = context.getString(R.string.text_refuse_refund);
                String shortText = progress.shortText;
                // With no short text, only the icon and title change, and the content and
                // refund-again button keep their earlier state.
                if (TextUtils.isEmpty(shortText)) {
                    statusIcon.setImageResource(isLast ? R.drawable.feedback_icon_refuse : R.drawable.feedback_icon_refuse_pass);
                    titleText.setText(refuseReason);
                } else {
                    // Only the part before the first underscore is compared, so "X_extra" matches
                    // X. A match shows the refusal title and icon. Anything else shows the
                    // failed-refund title with the refuse_pass icon.
                    int split = shortText.indexOf("_");
                    String trueShortText = split != -1 ? safeSubstring(shortText, 0, split) : shortText;
                    if (TextUtils.equals(trueShortText, refuseReason)) {
                        statusIcon.setImageResource(isLast ? R.drawable.feedback_icon_refuse : R.drawable.feedback_icon_refuse_pass);
                        titleText.setText(refuseReason);
                    } else {
                        statusIcon.setImageResource(R.drawable.feedback_icon_refuse_pass);
                        titleText.setText(context.getString(R.string.text_refund_failed));
                    }
                    contentText.setText(buildStyledText(progress.detailText));
                    // The listener is set even when the button is hidden, and a null callback
                    // makes taps do nothing.
                    refundAgainText.setVisibility(canRefundAgain ? View.VISIBLE : View.GONE);
                    refundAgainText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.onAction();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Works in two passes over the text, after each <br/> becomes a newline. First it collects
     * every tag match with its start index. Then, in start order, it replaces each match with its
     * inner text and shifts the start left by the tag length removed before it. For "Pay
     * <b>now<b/> or <#FF0000>later<#FF0000/>", the matches start at 4 and 18. The bold tags remove
     * 7 characters, so the color start moves to 11, and the result is "Pay now or later", bold
     * over 4–7 and colored over 11–16.
     */
    private SpannableString buildStyledText(String detailText) {
        List<SpanMarkup> spanMarkups = new ArrayList<>();
        detailText = detailText.replaceAll("<br/>", "\n");

        String str = detailText;

        // bold
        Pattern pattern = Pattern.compile("<b>.*?<b/>");
        // Bold matching is lazy and stays within one line, so each opening tag pairs with the
        // nearest closing tag. The color patterns below are greedy.
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String markup = matcher.group();
            String content = safeSubstring(markup, markup.indexOf("<b>") + 3, markup.indexOf("<b/>"));
            spanMarkups.add(new SpanMarkup(matcher.start(), markup, content, 0, ""));
        }

        // color1
        pattern = Pattern.compile("<#[0-9a-zA-Z]{6}>.*<#[0-9a-zA-Z]{6}/>");
        matcher = pattern.matcher(str);
        while (matcher.find()) {
            String markup = matcher.group();
            // Content is what lies between the opening tag's '>' and the start of the closing tag.
            // The color is the '#' plus the six characters after it, so "<#FF0000>" yields
            // "#FF0000".
            String content = safeSubstring(markup, markup.indexOf(">") + 1, markup.lastIndexOf("<#"));
            String color = safeSubstring(markup, 1, 8);
            spanMarkups.add(new SpanMarkup(matcher.start(), markup, content, 1, color));
        }

        // color2
        pattern = Pattern.compile("<b#[0-9a-zA-Z]{6}>.*<b#[0-9a-zA-Z]{6}/>");
        matcher = pattern.matcher(str);
        while (matcher.find()) {
            String markup = matcher.group();
            String content = safeSubstring(markup, markup.indexOf(">") + 1, markup.lastIndexOf("<b#"));
            // The extra 'b' shifts the color one character right, so "<b#00AA00>" yields
            // "#00AA00".
            String color = safeSubstring(markup, 2, 9);
            spanMarkups.add(new SpanMarkup(matcher.start(), markup, content, 2, color));
        }

        // Sorting by start is needed because replaceFirst hits the first remaining occurrence of a
        // markup string, and each offset assumes all earlier matches are already removed.
        Collections.sort(spanMarkups, new Comparator<SpanMarkup>() {
            @Override
            public int compare(SpanMarkup o1, SpanMarkup o2) {
                return o1.start - o2.start;
            }
        });

        int offset = 0;
        for (SpanMarkup spanMarkup : spanMarkups) {
            // The markup and the content are both taken literally.
            str = str.replaceFirst(Pattern.quote(spanMarkup.markup), Matcher.quoteReplacement(spanMarkup.content));
            spanMarkup.start -= offset;
            if (spanMarkup.kind == 0) {
                // Fixed tag lengths hold because the patterns require exactly six color
                // characters: 3+4 = 7 for bold, 9+10 = 19 for color and 10+11 = 21 for bold color.
                offset += "<b>".length() + "<b/>".length();
            } else if (spanMarkup.kind == 1) {
                offset += "<#000000>".length() + "<#000000/>".length();
            } else if (spanMarkup.kind == 2) {
                offset += "<b#000000>".length() + "<b#000000/>".length();
            }
        }

        SpannableString spannableString = new SpannableString(str);

        for (SpanMarkup spanMarkup : spanMarkups) {
            if (spanMarkup.kind == 0) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), spanMarkup.start, spanMarkup.start + spanMarkup.content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (spanMarkup.kind == 1) {
                int color;
                try {
                    // parseColor throws on codes that the pattern allows but that are not hex,
                    // such as "#ZZZZZZ". Opaque black is used then.
                    color = Color.parseColor(spanMarkup.colorHex);
                } catch (Exception e) {
                    color = 0xFF000000;
                    e.printStackTrace();
                }
                spannableString.setSpan(new ForegroundColorSpan(color), spanMarkup.start, spanMarkup.start + spanMarkup.content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (spanMarkup.kind == 2) {
                // Kind 2 gets both a bold span and a color span over the same range.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), spanMarkup.start, spanMarkup.start + spanMarkup.content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int color;
                try {
                    color = Color.parseColor(spanMarkup.colorHex);
                } catch (Exception e) {
                    color = 0xFF000000;
                    e.printStackTrace();
                }
                spannableString.setSpan(new ForegroundColorSpan(color), spanMarkup.start, spanMarkup.start + spanMarkup.content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }

    /**
     * One tag match. start begins as its index in the text and is rewritten to the index of its
     * content in the stripped text. kind 0 is bold, 1 is color and 2 is bold color.
     */
    public static class SpanMarkup {
        public int start;
        public String markup;
        public String content;
        public int kind;
        public String colorHex; // only for kind 1 and 2

        public SpanMarkup(int start, String markup, String content, int kind, String colorHex) {
            this.start = start;
            this.markup = markup;
            this.content = content;
            this.kind = kind;
            this.colorHex = colorHex;
        }
    }

    /**
     * Returns "" for null or empty input. It returns the whole string unchanged when start is
     * outside 0..length, end is past the length, or start exceeds end. For example, ("abc_d", 0,
     * 3) gives "abc", and ("abc", 2, 5) gives "abc".
     */
    private String safeSubstring(String str, int start, int end) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if (start < 0 || start > str.length()) {
            return str;
        }
        if (end > str.length()) {
            return str;
        }
        if (start > end) {
            return str;
        }
        return str.substring(start, end);
    }
}
