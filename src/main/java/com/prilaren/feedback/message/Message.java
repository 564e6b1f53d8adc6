package com.prilaren.feedback.message;

import com.prilaren.feedback.http.response.AppQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the feedback chat. type picks its holder; an image message carries the picture's URL
 * and its width over height.
 */
public class Message {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_TIP = 2;
    public static final int TYPE_ASK = 3;
    public static final int TYPE_OPTION = 4;

    public long id;
    public int type;
    public String content;
    public boolean fromUser;
    public boolean withRefund;
    public String imageUrl;
    public double ratio;
    public long time;
    public List<AppQuestion> questions = new ArrayList<>();

    public String getContent() {
        return content;
    }

    public boolean isUserMessage() {
        return fromUser;
    }

    public boolean isWithRefund() {
        return withRefund;
    }

    public List<AppQuestion> getQuestions() {
        return questions == null ? new ArrayList<>() : questions;
    }
}
