package com.prilaren.feedback.http.response;

/**
 * Answer of the file upload: where the uploaded picture can be fetched.
 */
public class UploadResponse {
    public String imgUrl;
}
