package com.prilaren.feedback.http;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP calls of the feedback and CDN modules. Callbacks arrive on OkHttp's worker
 * threads, never on the UI thread, so callers may block in them (the refund upload does).
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static volatile HttpClient instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * The base URL to use for a server's base URL: the setting "stub.server" (a system property,
     * else the environment variable STUB_SERVER, e.g. http://127.0.0.1:8790/) points every host
     * of the app at a stand-in server; unset, the given URL stays.
     */
    public static String baseUrl(String url) {
        String stub = System.getProperty("stub.server", System.getenv("STUB_SERVER"));
        return stub == null || stub.isEmpty() ? url : stub;
    }

    /** GET. */
    public void request(String url, ApplyCallback callback) {
        send(url, null, callback);
    }

    /** POST of a form; null values are left out. */
    public void postForm(String url, Map<String, String> params, ApplyCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        send(url, body.build(), callback);
    }

    /** POST of the params as one JSON object; lists become arrays. */
    public void postJson(String url, Map<String, Object> params, ApplyCallback callback) {
        RequestBody body;
        try {
            body = RequestBody.create(JSON, new JSONObject(params).toString());
        } catch (Exception e) {
            callback.onFailure(ErrorCode.ParameterConstructError, e.getMessage());
            return;
        }
        send(url, body, callback);
    }

    /** Multipart POST of one file, as the part "file". */
    public void upload(String url, File file, ApplyCallback callback) {
        if (file == null || !file.isFile()) {
            callback.onFailure(ErrorCode.ParameterConstructError, "no file " + file);
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        send(url, body, callback);
    }

    private void send(String url, RequestBody body, final ApplyCallback callback) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            request = (body == null ? builder.get() : builder.post(body)).build();
        } catch (Exception e) {
            callback.onFailure(ErrorCode.ParameterConstructError, e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(ErrorCode.NetwordError, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String result;
                try {
                    result = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    callback.onFailure(ErrorCode.NetwordError, e.getMessage());
                    return;
                } finally {
                    response.close();
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(ErrorCode.ResponseParseError, "HTTP " + response.code() + " " + result);
                }
            }
        });
    }

    public interface ApplyCallback {
        void onSuccess(String result);

        void onFailure(ErrorCode errorCode, String message);
    }
}
