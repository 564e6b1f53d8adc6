/*
 * Downloads a URL to a file on OkHttp's background threads and reports progress to a listener kept
 * per URL. download puts the URL into two concurrent maps, one of listeners and one of states, and
 * then enqueues the request. The callback streams the body into a temp file beside the target,
 * renames it onto the target, and updates both the state and the listener. The listener map also
 * works as the in-flight guard: a URL with a registered listener is skipped, and its entry is
 * removed when the callback finishes, whatever the outcome. getState reads the state map, which
 * keeps SUCCESS after completion but drops its entry on every failure.
 */
package com.prilaren.indie.util.download;

import android.text.TextUtils;
import android.util.Log;

import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.util.http.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Keyed by URL and written from both the caller's thread and OkHttp's callback threads, hence
     * ConcurrentHashMap.
     */
    private Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();
    private Map<String, DownloadState> states = new ConcurrentHashMap<>();

    /**
     * The holder class is initialized only on the first call, and class initialization runs once,
     * so there is a single instance.
     */
    public static DownloadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
         private static final DownloadManager INSTANCE = new DownloadManager();
    }

    private final OkHttpClient httpClient;

    private DownloadManager() {
        httpClient = HttpClientProvider.getInstance().getClient();
    }

    /**
     * A URL with no entry reports FAIL, so a download never started and one that failed look the
     * same; only ING and SUCCESS are ever stored.
     */
    public DownloadState getState(String url) {
        DownloadState downloadState = states.get(url);
        if (downloadState == null) {
            return DownloadState.FAIL;
        }
        return downloadState;
    }

    public void download(String eyedropTag, String url, File targetFile, DownloadListener downloadListener) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "download: url is null");
            return;
        }
        // A second request for a URL still in flight is dropped, and its listener is never called.
        DownloadListener preListener = listeners.get(url);
        if (preListener != null) {
            return;
        }

        Request request = null;
        // Request.Builder.url throws on a malformed URL; that is caught here before anything is
        // registered, so no state is left behind.
        try {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "download: Request build failed");
            AnalyticsHelper.logEvent("Drbf_" + url);
            e.printStackTrace();
            return;
        }

        // State and listener are stored before enqueue, so a repeat call made straight afterwards
        // already sees the URL as busy.
        states.put(url, DownloadState.ING);
        listeners.put(url, downloadListener);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onResponse: 下载文件失败 message=" + e.getMessage());
                states.remove(url);
                DownloadListener downloadListener = listeners.remove(url);
                if (downloadListener != null) {
                    // The totalSize passed with FAIL tells the cases apart: 0 for a network
                    // failure, -1 for a non-2xx response, -2 for an I/O error while writing.
                    downloadListener.update(eyedropTag, 0, 0, DownloadState.FAIL);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Bytes go to the target path with "temp" appended, e.g. "movie.mp4" becomes
                // "movie.mp4temp", and a leftover from an earlier attempt is deleted first, so the
                // target is replaced only by the final rename.
                File tempFile = new File(targetFile.getPath() + "temp");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                DownloadListener downloadListener = listeners.get(url);
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "404 not found, url=" + url);
                        if (downloadListener != null) {
                            downloadListener.update(eyedropTag, 0, -1L, DownloadState.FAIL);
                        }
                        states.remove(url);
                        listeners.remove(url);
                        response.close();
                        return;
                    }

                    // contentLength is -1 when the server sends no length, and that value is then
                    // passed as the total in every progress and success update.
                    long fileSize = response.body().contentLength();
                    long fileSizeDownloaded = 0;
                    states.put(url, DownloadState.ING);
                    inputStream = response.body().byteStream();
                    outputStream = new FileOutputStream(tempFile);

                    byte[] buffer = new byte[2048];
                    int len = 0;
                    // Each read of at most 2048 bytes triggers one progress update with the
                    // running count; a 5000-byte body gives updates at 2048, 4096 and 5000.
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        fileSizeDownloaded += len;

                        if (downloadListener != null) {
                            downloadListener.update(eyedropTag, fileSizeDownloaded, fileSize, DownloadState.ING);
                        }
                    }
                    outputStream.flush();
                    inputStream.close();
                    outputStream.close();
                    tempFile.renameTo(targetFile);
                    states.put(url, DownloadState.SUCCESS);
                    if (downloadListener != null) {
                        downloadListener.update(eyedropTag, fileSize, fileSize, DownloadState.SUCCESS);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onResponse: 写文件失败");
                    e.printStackTrace();
                    states.remove(url);
                    if (downloadListener != null) {
                        downloadListener.update(eyedropTag, 0, -2L, DownloadState.FAIL);
                    }
                    try {
                        if (inputStream != null) inputStream.close();
                        if (outputStream != null) outputStream.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "关闭流失败");
                    }
                } finally {
                    // Runs on every path out of onResponse, including the early return for a
                    // non-successful response, so the same URL can be downloaded again afterwards.
                    listeners.remove(url);
                }
            }
        });
    }

    /**
     * Called on OkHttp's callback thread, not on the main thread.
     */
    public interface DownloadListener {
        void update(String eyedropTag, long downloadedSize, long totalSize, DownloadState state);
    }
}
