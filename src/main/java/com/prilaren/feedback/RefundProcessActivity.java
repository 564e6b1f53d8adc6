/*
 * Lists the user's refunds through ProgressAdapter, fetching them again each time the screen
 * returns to the front. Tapping a card's refund action opens RefundFormActivity with FROM_TYPE 1
 * and that refund as the WX_REFUND extra.
 */
package com.prilaren.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.refund.ProgressAdapter;
import com.prilaren.feedback.refund.RefundManager;

/**
 * The user's refunds, one card each with its status and timeline; a refused one can be applied
 * for again with the form filled in.
 */
public class RefundProcessActivity extends Activity {

    private final ProgressAdapter adapter = new ProgressAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_process);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        RecyclerView list = findViewById(R.id.rv_progress);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // FROM_TYPE 1 tells the form it was opened from here, and the refund passed along fills it
        // in.
        adapter.setRefundClickCallback(refund -> startActivity(new Intent(this, RefundFormActivity.class)
                .putExtra("FROM_TYPE", 1)
                .putExtra("WX_REFUND", refund)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched in onResume so the list is fresh after returning from the form; a null answer
        // leaves the shown list unchanged.
        RefundManager.getInstance().fetchRefundProgress(response -> {
            if (response != null) {
                // The answer arrives off the UI thread, so the adapter is updated through
                // runOnUiThread.
                runOnUiThread(() -> adapter.setProgressList(response.list));
            }
        });
    }
}
