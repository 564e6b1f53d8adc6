/*
 * Shows refund applications in a RecyclerView, one row per WechatRefundProgressDto, each with an
 * order number, a status label, submit times and a stack of per-step progress views.
 * setProgressList stores the list and refreshes every row, and onCreateViewHolder captures the
 * Context that bind later needs for strings and step views, so it has to run first, which
 * RecyclerView's call order ensures. Each bind trims the row's step container, then walks the
 * entry's progress list: entry 0 sets the status label, the last entry fills the times and icon,
 * and the entries in between add step views. A step whose status is neither 0 nor 1 gets an action
 * that hands the row's WechatRefund to the callback set through setRefundClickCallback.
 */
package com.prilaren.feedback.refund;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.adlib.R;
import com.prilaren.crash.ResultCallback;
import com.prilaren.feedback.message.callback.ActionCallback;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.refund.model.WechatRefundProgress;
import com.prilaren.feedback.refund.model.WechatRefundProgressDto;
import com.prilaren.feedback.view.RefundProgressItemView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProgressAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the parent in onCreateViewHolder and shared by every holder; bind reads it for
     * strings and to build RefundProgressItemView instances.
     */
    private Context context;

    /**
     * Held by reference, not copied; null counts as an empty list.
     */
    private List<WechatRefundProgressDto> progressList;

    /**
     * Read when a step's action fires, not when the row is bound, so a callback set after binding
     * still takes effect.
     */
    private ResultCallback<WechatRefund> refundClickCallback;

    public ProgressAdapter() {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View c = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_item_refund_progress, parent, false);
        return new ProgressViewHolder(c);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).bind(progressList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list means onBindViewHolder never calls get on null.
        return progressList == null ? 0 : progressList.size();
    }

    public void setProgressList(List<WechatRefundProgressDto> progressList) {
        this.progressList = progressList;
        // Rebinds every row with no per-item diffing, so replacing the whole list is how updates
        // reach the screen.
        notifyDataSetChanged();
    }

    public void setRefundClickCallback(ResultCallback<WechatRefund> refundClickCallback) {
        this.refundClickCallback = refundClickCallback;
    }

    class ProgressViewHolder extends RecyclerView.ViewHolder {

        TextView tvOrderNum;
        TextView tvCheckStatus;
        LinearLayout progressBar;
        TextView tvWaitCheckTime;
        TextView tvSubmitTime;
        ImageView ivCheck;
        /**
         * Captured before any bind recolors the label, so a status-0 entry can restore the
         * layout's original colors on a recycled row.
         */
        ColorStateList defaultStatusColors;

        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);

            tvOrderNum = itemView.findViewById(R.id.tv_order_num);
            tvCheckStatus = itemView.findViewById(R.id.tv_check_status);
            progressBar = itemView.findViewById(R.id.ll_progress_bar);
            tvWaitCheckTime = itemView.findViewById(R.id.tv_wait_check_time);
            tvSubmitTime = itemView.findViewById(R.id.tv_submit_time);
            ivCheck = itemView.findViewById(R.id.iv_check);
            defaultStatusColors = tvCheckStatus.getTextColors();
        }

        public void bind(WechatRefundProgressDto wechatRefundProgressDto) {
            if (wechatRefundProgressDto == null) {
                return;
            }

            // Final so the step action built in the loop can pass it on; a null refund leaves
            // tvOrderNum with its earlier text and the action would pass null.
            final WechatRefund refund = wechatRefundProgressDto.refund;
            if (refund != null) {
                tvOrderNum.setText(refund.wxorderNum);
            }

            List<WechatRefundProgress> list = wechatRefundProgressDto.refundProgressList;
            // With no entries the row returns before touching the step container, status label or
            // times, so those keep what an earlier binding set.
            if (list == null || list.isEmpty()) {
                return;
            }

            // 初始化progressBar
            int childs = progressBar.getChildCount();
            // Removes the child at index 0 until two remain, so the layout's last two children
            // survive and a recycled holder starts each bind from that same pair.
            while (childs > 2) {
                View lastChild = progressBar.getChildAt(0);
                progressBar.removeView(lastChild);
                childs = progressBar.getChildCount();
            }

            // Counts the step views created in this bind and is passed to each; a status-0 step
            // uses up two values.
            int index = 0;
            for (int i = 0; i < list.size(); i++) {
                WechatRefundProgress r = list.get(i);
                // Skipped entries still advance i, so a null entry 0 leaves the status label
                // unchanged and a null last entry leaves the times and icon unchanged.
                if (r == null) {
                    continue;
                }

                // 第一条进度决定审核状态文字
                if (i == 0) {
                    if (r.progressStatus == 0) {
                        tvCheckStatus.setText(context.getString(R.string.text_wait_check_title));
                        tvCheckStatus.setTextColor(defaultStatusColors);
                    } else if (r.progressStatus == 1) {
                        tvCheckStatus.setText(context.getString(R.string.text_refund_suc));
                        tvCheckStatus.setTextColor(Color.parseColor("#10CB4E"));
                    } else {
                        String refundRefuse = context.getString(R.string.text_refuse_refund);
                        String shortText = r.shortText;
                        if (TextUtils.isEmpty(shortText)) {
                            tvCheckStatus.setText(refundRefuse);
                            tvCheckStatus.setTextColor(Color.parseColor("#F92250"));
                        } else {
                            // Keeps only the text before the first underscore: "A_B" shows "A",
                            // while text without an underscore shows whole.
                            int i1 = shortText.indexOf("_");
                            if (i1 != -1) {
                                shortText = shortText.substring(0, i1);
                            }
                            tvCheckStatus.setText(shortText);
                            // Trimmed text equal to the refuse string gets the same color as the
                            // empty case; any other text gets a third color.
                            if (TextUtils.equals(shortText, refundRefuse)) {
                                tvCheckStatus.setTextColor(Color.parseColor("#F92250"));
                            } else {
                                tvCheckStatus.setTextColor(Color.parseColor("#54576C"));
                            }
                        }
                    }
                }

                // The last entry adds no step view; its time fills both time labels and it picks
                // the icon. In a one-entry list it is also entry 0, so it sets the status label
                // too.
                if (i == list.size() - 1) {
                    // Built on each bind with the default locale and time zone; gmtCreate is read
                    // as epoch milliseconds.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String formatTime = format.format(new Date(r.gmtCreate));
                    tvSubmitTime.setText(formatTime);
                    tvWaitCheckTime.setText(formatTime);
                    int imgRes;
                    // Any list longer than one entry gets the await icon; a single entry gets
                    // feedback_icon_now whatever its status.
                    if (list.size() > 1) {
                        imgRes = R.drawable.feedback_icon_await;
                    } else if (r.progressStatus == 0) { // 待审核中
                        imgRes = R.drawable.feedback_icon_now;
                    } else if (r.progressStatus == 1) { // 退款成功
                        imgRes = R.drawable.feedback_icon_now;
                    } else {
                        imgRes = R.drawable.feedback_icon_now;
                    }
                    ivCheck.setImageResource(imgRes);
                } else if (r.progressStatus == 0) { // 待审核中
                    // A pending step adds two views: the first is bound with extra arguments
                    // including whether it is entry 0, the second with the plain bind(r).
                    new RefundProgressItemView(context, progressBar, index++)
                            .bind(r, true, false, null, i == 0);
                    new RefundProgressItemView(context, progressBar, index++).bind(r);
                } else if (r.progressStatus == 1) { // 退款成功
                    new RefundProgressItemView(context, progressBar, index++)
                            .bind(r, i == 0);
                } else {
                    // The action captures this row's refund and reaches refundClickCallback only
                    // if one is set when the action fires.
                    new RefundProgressItemView(context, progressBar, index++)
                            .bind(r, false, i == 0,
                                    new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            if (refundClickCallback != null) {
                                                refundClickCallback.onResult(refund);
                                            }
                                        }
                                    }, i == 0);
                }
            }
        }
    }
}
