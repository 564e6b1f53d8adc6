/*
 * Shows a list of AppQuestion options as rows of text and lets the user pick one. The adapter
 * holds the list and a single selectedQuestion shared by all rows. setQuestions replaces both and
 * redraws. A row click records the choice, tells the OptionClickListener and redraws. Once a
 * selection exists, every further click is ignored until setQuestions is called again with a null
 * selection.
 */
package com.prilaren.feedback.message.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.R;
import com.prilaren.feedback.http.response.AppQuestion;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter {
    private OptionClickListener clickListener;
    private List<AppQuestion> questions;
    /**
     * Null means no option has been picked yet, and row clicks are accepted only in that state.
     */
    private AppQuestion selectedQuestion = null;

    public void setQuestions(List<AppQuestion> questions, AppQuestion selectedQuestion) {
        // A null list leaves the current list and selection untouched.
        if (questions == null) {
            return;
        }
        this.questions = questions;
        this.selectedQuestion = selectedQuestion;
        refresh();
    }

    public void setClickListener(OptionClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_option_question, parent, false);
        return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OptionViewHolder) holder).bind(position, questions.get(position));
    }

    @Override
    public int getItemCount() {
        // Zero before the first setQuestions, so no row is bound against a null list.
        return questions != null ? questions.size() : 0;
    }


    private void refresh() {
        notifyDataSetChanged();
    }


    class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        public OptionViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_content);
        }

        public void bind(int position, AppQuestion question) {
            this.contentView.setText(question.getContent());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first choice counts
                    if (selectedQuestion != null) {
                        return;
                    }
                    // Recorded before the listener runs, so any second click, even one the
                    // listener triggers, hits the early return above.
                    selectedQuestion = question;
                    if (clickListener != null) {
                        clickListener.onOptionClick(question);
                    }
                    // Rebinds every row after the choice.
                    refresh();
                }
            });
        }
    }

    public interface OptionClickListener {
        void onOptionClick(AppQuestion question);
    }
}
