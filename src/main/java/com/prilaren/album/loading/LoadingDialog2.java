/*
 * Shows the album's loading dialog, which takes its style, layout and views from AlbumIds and
 * starts at 0% progress. onCreate must run before setProgress, because it looks up the views that
 * setProgress writes to.
 */
package com.prilaren.album.loading;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.album.AlbumIds;

public class LoadingDialog2 extends BaseDialog {

    private TextView tipText;
    private LinearLayout progressLayout;
    private TextView progressText;

    private String tip = "";

    public LoadingDialog2(Context context) {
        super(context, AlbumIds.StyleIds.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AlbumIds.LayoutIds.dialog_loading);

        progressLayout = findViewById(AlbumIds.ViewIds.ll_progress);
        progressText = findViewById(AlbumIds.ViewIds.tv_progress);
        tipText = findViewById(AlbumIds.ViewIds.tv_tip);

        // This blocks outside touches and the default back handling, but onBackPressed below calls
        // cancel() directly, so the back key still cancels and fires any cancel listener.
        setCancelable(false);
        setProgress(0);

        tipText.setText(tip);
    }

    /**
     * Appends a percent sign to the number, for example 45 shows as 45%; progressText is only
     * found in onCreate.
     */
    public void setProgress(int progress) {
        progressText.setText(progress + "%");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }
}
