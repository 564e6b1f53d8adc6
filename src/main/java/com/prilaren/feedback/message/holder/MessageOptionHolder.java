/*
 * Binds a chat row that holds a nested list of answer options, backed by its own OptionAdapter
 * with a vertical LinearLayoutManager. Callers set the click listener and the chosen AppQuestion
 * first. resetWithData then hands the message's questions and that choice to the adapter.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.adapter.OptionAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageOptionHolder extends MessageHolder {
    private RecyclerView optionsRv;
    private OptionAdapter adapter;
    private OptionAdapter.OptionClickListener listener;
    /**
     * Passed to the adapter as its selection, so a row that has already been answered stays locked
     * after rebinding.
     */
    private AppQuestion curAppQuestion;

    public MessageOptionHolder(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        optionsRv = itemView.findViewById(R.id.rv_options);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
        optionsRv.setLayoutManager(linearLayoutManager);

        adapter = new OptionAdapter();
        optionsRv.setAdapter(adapter);

    }

    public void setClickOptionListener(OptionAdapter.OptionClickListener listener) {
        this.listener = listener;
    }

    public void setCurAppQuestion(AppQuestion appQuestion) {
        this.curAppQuestion = appQuestion;
    }


    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        // Copied into a new list. getQuestions must not return null here, since the ArrayList copy
        // constructor throws on null.
        List<AppQuestion> questions = new ArrayList<>(this.message.getQuestions());
        adapter.setQuestions(questions, curAppQuestion);
        adapter.setClickListener(listener);

    }

}
