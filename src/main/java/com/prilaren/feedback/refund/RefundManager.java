/*
 * Client side of the refund feature: a process-wide singleton sends form or JSON requests to
 * host() through the shared HttpClient and turns replies into typed results, while static helpers
 * shrink images and clear two cache directories under the app's files dir. The request methods
 * send whatever appId holds, which is null until setAppId runs. Requests that identify the user
 * carry a token from getDeviceUuid, a random UUID made once and kept in shared preferences, so the
 * same token is reused across launches. fetchRefundReasons, fetchRefundProgress and
 * fetchUnreadCount report any failure through their single callback, as null or 0, rather than as
 * an error.
 */
package com.prilaren.feedback.refund;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.prilaren.crash.ResultCallback;
import com.prilaren.feedback.http.ErrorCode;
import com.prilaren.feedback.http.HttpClient;
import com.prilaren.feedback.http.request.WechatRefundApplyRequest;
import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.http.response.UnreadResponse;
import com.prilaren.feedback.http.response.UploadResponse;
import com.prilaren.feedback.http.response.WechatRefundReasonResponse;
import com.prilaren.feedback.util.BitmapUtil;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RefundManager {

    /**
     * Volatile so a thread that sees a non-null instance also sees a fully built object under the
     * double-checked lock in getInstance.
     */
    private static volatile RefundManager instance;

    public static RefundManager getInstance() {
        if (instance == null) {
            synchronized (RefundManager.class) {
                if (instance == null) {
                    instance = new RefundManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until setAppId; every request puts it into its params unchanged.
     */
    private String appId;
    /**
     * In-memory copy of the persisted token, read and written only inside synchronized
     * getDeviceUuid.
     */
    private String deviceUuid;

    /** The feedback server, or the stand-in that the setting of HttpClient.baseUrl names. */
    public static String host() {
        // Called on every request, and each request builds its URL by appending a relative path to
        // whatever this returns.
        return HttpClient.baseUrl("https://support.service.example/");
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void fetchRefundReasons(final ResultCallback<WechatRefundReasonResponse> callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("appId", appId);
        HttpClient.getInstance().postForm(host() + "guest/list/refund/reason", params,
                new HttpClient.ApplyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // Stays null when the body fails to parse, so callers get null for both
                        // bad JSON and transport failure and cannot tell them apart.
                        WechatRefundReasonResponse response = null;
                        try {
                            response = JsonUtils.fromJson(result, WechatRefundReasonResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }

                    @Override
                    public void onFailure(ErrorCode errorCode, String message) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
    }

    /**
     * onFailure is called only on transport failure. An unparseable body still goes to onSuccess,
     * with a null response.
     */
    public void uploadFile(File file, final UploadCallback callback) {
        HttpClient.getInstance().upload(host() + "file/upload/v2", file, new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                UploadResponse response = null;
                try {
                    response = JsonUtils.fromJson(result, UploadResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });
    }

    public void applyRefund(WechatRefundApplyRequest request, HttpClient.ApplyCallback callback) {
        // Overwrites appId and token on the caller's request object, so the caller sees these
        // values after the call.
        request.appId = appId;
        request.token = getDeviceUuid();

        // Every field is put, null ones included, since HashMap accepts null values.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", request.appId);
        params.put("token", request.token);
        params.put("wxorderNum", request.wxorderNum);
        params.put("wxorderMoney", request.wxorderMoney);
        params.put("refundReason", request.refundReason);
        params.put("refundReasonDetail", request.refundReasonDetail);
        params.put("dealPics", request.dealPics);
        params.put("otherPics", request.otherPics);
        params.put("wxid", request.wxid);
        // The caller's callback gets the raw reply, with none of the parsing the fetch methods do.
        HttpClient.getInstance().postJson(host() + "guest/c/refund/order", params, callback);
    }

    public void fetchRefundProgress(final ResultCallback<ListRefundProgressResponse> callback) {
        Map<String, String> params = new HashMap<>(2);
        params.put("appId", appId);
        // The same device token applyRefund sends.
        params.put("token", getDeviceUuid());
        HttpClient.getInstance().postForm(host() + "guest/list/refund/progress", params,
                new HttpClient.ApplyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        ListRefundProgressResponse response = null;
                        try {
                            response = JsonUtils.fromJson(result, ListRefundProgressResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }

                    @Override
                    public void onFailure(ErrorCode errorCode, String message) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
    }

    public void fetchUnreadCount(final ResultCallback<Integer> callback) {
        Map<String, String> params = new HashMap<>(2);
        params.put("appId", appId);
        params.put("token", getDeviceUuid());
        HttpClient.getInstance().postForm(host() + "guest/refund/progress/unreadcount", params,
                new HttpClient.ApplyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        UnreadResponse response = null;
                        try {
                            response = JsonUtils.fromJson(result, UnreadResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            // A parse failure reports 0, as does a transport failure below, the
                            // same value as no unread items.
                            callback.onResult(response == null ? 0 : response.unreadCount);
                        }
                    }

                    @Override
                    public void onFailure(ErrorCode errorCode, String message) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                    }
                });
    }

    /**
     * Synchronized so concurrent first calls cannot each generate a different UUID and persist
     * conflicting values; AppContext.context must be set before the first call.
     */
    public synchronized String getDeviceUuid() {
        if (TextUtils.isEmpty(deviceUuid)) {
            SharedPreferences p = AppContext.context.getSharedPreferences("feedback_config",
                    Context.MODE_PRIVATE);
            String uuid = p.getString("device_uuid", null);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                // apply writes asynchronously, but the in-memory field keeps later calls in this
                // process consistent either way.
                p.edit().putString("device_uuid", uuid).apply();
            }
            deviceUuid = uuid;
        }
        return deviceUuid;
    }

    public static String compressImage(Context context, String src) {
        try {
            BitmapFactory.Options options = BitmapUtil.decodeBounds(src);
            // Compares the shorter side: 1080x1920 gives 1080 > 720 and is compressed, while
            // 720x1280 gives 720, not above 720, and returns src unchanged.
            if (Math.min(options.outWidth, options.outHeight) > 720) {
                // The compressed copy goes into the compress dir under the source's file name.
                final String dstPath = getCompressDir(context) + "/" + FileUtil.getFileName(src);
                File file = new File(dstPath);
                FileUtil.createFile(file);
                Bitmap b = BitmapUtil.decodeScaled(src, 720);
                BitmapUtil.saveBitmap(b, file);
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            // On IOException the method falls through and returns src, just as when no compression
            // is needed.
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Deletes both the compressed copies and the media dir, so paths returned earlier by
     * compressImage no longer exist.
     */
    public static void clearCache(Context context) {
        clearCompressDir(context);
        clearMediaDir(context);
    }

    public static void clearCompressDir(Context context) {
        String dstPath = getCompressDir(context);
        File file = new File(dstPath);
        // The exists check skips the delete when the directory was never created.
        if (file.exists()) {
            FileUtil.delete(file);
        }
    }

    public static void clearMediaDir(Context context) {
        String dstPath = getMediaDir(context);
        File file = new File(dstPath);
        if (file.exists()) {
            FileUtil.delete(file);
        }
    }

    public static String getCompressDir(Context context) {
        // Lives in internal app storage, which Android removes with the app's data;
        // clearCompressDir deletes this whole tree.
        return context.getFilesDir().getAbsolutePath() + "/feedback/compress";
    }

    public static String getMediaDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/feedback/media";
    }

    /**
     * Separate from ResultCallback so an upload can report the ErrorCode on transport failure
     * instead of just null.
     */
    public interface UploadCallback {
        void onSuccess(UploadResponse response);

        void onFailure(ErrorCode errorCode);
    }

}
