/*
 * Draws a full-size dim overlay with a rounded hole over an anchor view and a message card just
 * below it. show builds the overlay and adds it to the parent at match-parent size. The
 * constructor reads the anchor's position and size once, so the anchor must already be laid out.
 * The overlay swallows taps, and only the card's confirm button removes it.
 */
package com.prilaren.feedback.view;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.prilaren.feedback.R;
import com.prilaren.utils.DimenUtils;

public class RefundEntryGuideView extends FrameLayout {

    private Path highlightPath;
    private View confirmView;
    private View anchorView;

    public RefundEntryGuideView(ViewGroup parent, View anchor) {
        super(parent.getContext(), null);
        this.anchorView = anchor;
        locateAnchor();
    }

    public static RefundEntryGuideView show(ViewGroup parent, View anchor) {
        RefundEntryGuideView view = new RefundEntryGuideView(parent, anchor);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void locateAnchor() {
        // getX and getY are relative to the anchor's own parent, but the hole and card are placed
        // in this view's coordinates. They line up only when this view sits at that parent's
        // origin.
        int leftTop[] = new int[]{(int) anchorView.getX(), (int) anchorView.getY()};
        buildHighlightPath(leftTop);
        addGuideMessage(leftTop);
    }

    private void buildHighlightPath(int leftTop[]) {
        final int corner = DimenUtils.dpToPx(20);
        highlightPath = new Path();
        highlightPath.addRoundRect(
                new RectF(leftTop[0], leftTop[1], leftTop[0] + anchorView.getWidth(), leftTop[1] + anchorView.getHeight()),
                corner,
                corner,
                Path.Direction.CW
        );
    }

    private void addGuideMessage(int leftTop[]) {
        View msgView = LayoutInflater.from(getContext()).inflate(R.layout.view_refund_msg_guide, this, false);
        LayoutParams pLayout = new LayoutParams(DimenUtils.dpToPx(260), LayoutParams.WRAP_CONTENT);
        // The 260dp card sits 10dp below the anchor, with its right edge on the anchor's right
        // edge. At density 3, with the anchor at (900, 100) and sized 150x120, topMargin is
        // 100+120+30 = 250 and leftMargin is 900+150-780 = 270.
        pLayout.topMargin = leftTop[1] + anchorView.getHeight() + DimenUtils.dpToPx(10);
        pLayout.leftMargin = leftTop[0] + anchorView.getWidth() - DimenUtils.dpToPx(260);

        addView(msgView, pLayout);
        confirmView = msgView.findViewById(R.id.tv_sure);
        confirmView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void dismiss() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // DIFFERENCE clips the hole out, so the translucent black fill dims everything except the
        // anchor. Restoring before drawing the children keeps the card unclipped.
        canvas.clipPath(highlightPath, Region.Op.DIFFERENCE);
        canvas.drawColor(0xCC000000);
        canvas.restore();
        //绘制子控件
        super.dispatchDraw(canvas);
    }
}
