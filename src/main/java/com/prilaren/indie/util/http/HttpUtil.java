/*
 * Sends a GET request asynchronously through the shared OkHttp client and passes the result to a
 * ResponseCallback. A 2xx body is parsed as JSON into the given class and handed to onSuccess.
 * Network failures, non-2xx responses and exceptions thrown while building the request all go
 * through notifyError, as a ResponseBean that carries the ERROR code and the exception message.
 * Callbacks run on OkHttp's background thread, except for errors thrown while building the
 * request, which are reported on the caller's thread.
 */
package com.prilaren.indie.util.http;

import com.prilaren.indie.util.http.resposeBean.ResponseBase;
import com.prilaren.indie.util.http.resposeBean.ResponseBean;
import com.prilaren.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {
    public static <T> void get(String url, final Class<T> clazz, ResponseCallback<T> responseCallback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            HttpClientProvider.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyError(e, responseCallback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        String message = response.message();
                        response.close();
                        // The HTTP reason phrase becomes the error message; concatenating with ""
                        // turns a null message into the text "null".
                        notifyError(new Exception("" + message), responseCallback);
                    } else {
                        T responseBean = JsonUtils.readValue(response.body().string(), clazz);
                        if (responseCallback != null) {
                            responseCallback.onSuccess(responseBean);
                        }
                    }
                }
            });
        } catch (Exception e) {
            notifyError(e, responseCallback);
        }
    }

    /**
     * A null callback is allowed, and every error path then ends silently.
     */
    private static <T> void notifyError(Exception e, ResponseCallback<T> responseCallback) {
        if (responseCallback == null) {
            return;
        }
        ResponseBean rb = new ResponseBean(ResponseBase.ERROR.getResultCode(), e.getMessage());
        responseCallback.onError(rb);
    }

    public interface ResponseCallback<T> {
        void onError(ResponseBean e);

        void onSuccess(T responseBean);
    }
}
