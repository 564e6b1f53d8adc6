/*
 * Shows subscription info text taken from the first entry of the remote config's sub info list,
 * falling back to a bundled string when the list is null or empty or that entry's text is empty;
 * the back icon dismisses.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.prilaren.indie.bean.SubInfo;
import com.prilaren.indie.config.RemoteConfigManager;
import com.ryzenrise.indie.cn.R;

import java.util.List;

public class SubInfoDialog extends BaseDialog {


    public SubInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sub_info);
        initViews();
    }

    private void initViews() {
        TextView subInfoText = findViewById(R.id.tv_sub_info);
        // Makes any clickable spans in the text respond to taps.
        subInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        List<SubInfo> list = RemoteConfigManager.getInstance().getSubInfoList();
        String text = "";
        if (list != null && list.size() > 0)
            text = list.get(0).subInfo;
        // Also covers a null subInfo, since TextUtils.isEmpty treats null as empty.
        if (TextUtils.isEmpty(text))
            text = getContext().getString(R.string.subscription_info_content);
        subInfoText.setText(text);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        dismiss();
    }
}
