/*
 * Picks a CDN source, builds per-name base URLs from it, and keeps per-resource version maps for
 * two resource groups, self and other. init strips the names and restores the source saved in
 * preferences, or else uses the given one. It then loads cached v.json files from app storage,
 * refreshes them over HTTP, and finally fetches cdn.json to switch source. Every switch goes
 * through updateBaseUrls, and the URL builders read the names and URLs that init sets, so init has
 * to run first.
 */
package com.prilaren.cdn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.prilaren.feedback.http.ErrorCode;
import com.prilaren.feedback.http.HttpClient;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.NetworkUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CdnManager {

    private static CdnManager instance;

    private final String logTag = this.getClass().getName();

    /**
     * The most recently chosen source. URLs are built from getActiveSource, so this is ignored
     * while useChinaSource is true.
     */
    private CdnSource currentSource = CdnSource.PRIMARY;
    private String selfName;
    private String otherName;
    /**
     * Dispatch-host base URLs per name, used to fetch v.json.
     */
    private String selfBaseUrl;
    private String otherBaseUrl;
    private CdnVersions selfVersions = null;
    private CdnVersions otherVersions = null;
    /**
     * Resource-host base URLs per name, used by getVersionedUrl.
     */
    private String selfBackupUrl;
    private String otherBackupUrl;
    /**
     * Set once in init from region or language; when true, every URL uses ALIYUN whatever source
     * is saved or fetched.
     */
    private boolean useChinaSource;

    private CdnManager() {
    }

    public static CdnManager getInstance() {
        if (instance == null) {
            synchronized (CdnManager.class) {
                if (instance == null) {
                    instance = new CdnManager();
                }
            }
        }

        return instance;
    }

    public void init(String selfName, String otherName, @Nullable CdnSource initSource) {
        if (initSource == null) {
            initSource = CdnSource.PRIMARY;
        }

        // With both names empty, nothing is set up, so all base URLs stay null.
        if (TextUtils.isEmpty(selfName) && TextUtils.isEmpty(otherName)) {
            Log.e(logTag, "CDN资源服务器所需的gzyName没有配置，请检查！如果确实不需要，请忽略。");
            return;
        }

        useChinaSource = NetworkUtils.isChinaRegion() || NetworkUtils.isChinaLanguage();

        this.otherName = stripExtension(otherName);
        this.selfName = stripExtension(selfName);

        // A saved name wins over initSource. applyCdnName also writes that same name back to
        // preferences.
        String savedCdnName = getSavedCdnName();
        if (TextUtils.isEmpty(savedCdnName)) {
            updateBaseUrls(initSource);
        } else {
            applyCdnName(savedCdnName);
        }

        // The cached versions are usable right away, before the network refresh replaces them.
        // These requests use the base URLs chosen just above, not any source later picked by
        // fetchCdnConfig.
        if (!TextUtils.isEmpty(this.selfName)) {
            selfVersions = readLocalVersions("saved_self_v.json");
            fetchVersions(true, null);
        }

        if (!TextUtils.isEmpty(this.otherName)) {
            otherVersions = readLocalVersions("saved_other_v.json");
            fetchVersions(false, null);
        }

        fetchCdnConfig();
    }

    private CdnSource getActiveSource() {
        // For example, with currentSource SECONDARY and useChinaSource true, ALIYUN is returned.
        return useChinaSource ? CdnSource.ALIYUN : currentSource;
    }

    public void fetchVersions(boolean self, CdnCallback cdnCallback) {
        String baseUrl = self ? selfBaseUrl : otherBaseUrl;
        // The millisecond timestamp makes each request URL distinct. For example, base ".../name/"
        // gives ".../name/gzy/v.json?v=<millis>".
        String url = String.format("%s?v=%s", baseUrl + "gzy/v.json", System.currentTimeMillis() + "");
        // 获取版本信息
        HttpClient.getInstance().request(url, new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a response that parses as JSON is cached to disk and replaces the
                    // in-memory versions. An empty or unparsable body, or a request failure,
                    // leaves the old versions in place and reports false with null.
                    if (jsonObject != null) {
                        //写入本地
                        writeLocalVersions(result, self ? "saved_self_v.json" : "saved_other_v.json");

                        CdnVersions versions = new CdnVersions(jsonObject);
                        if (self) {
                            selfVersions = versions;
                        } else {
                            otherVersions = versions;
                        }

                        // The callback is optional; init passes null.
                        if (cdnCallback != null) {
                            cdnCallback.onResult(true, versions);
                        }
                    } else {
                        if (cdnCallback != null) {
                            cdnCallback.onResult(false, null);
                        }
                    }
                } else {
                    if (cdnCallback != null) {
                        cdnCallback.onResult(false, null);
                    }
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                if (cdnCallback != null) {
                    cdnCallback.onResult(false, null);
                }
            }
        });
    }

    public void applyCdnName(String cdnName) {
        if (TextUtils.isEmpty(cdnName)) {
            return;
        }
        // The raw name is persisted, but fromKey maps any unknown name to PRIMARY.
        saveCdnName(cdnName);
        updateBaseUrls(CdnSource.fromKey(cdnName));
    }

    /**
     * @param self true: 使用 selfName 对应的资源, false: 使用 otherName 对应的资源
     * @param res  资源相对路径
     */
    public String getVersionedUrl(boolean self, String res) {
        res = res.trim();
        if (TextUtils.isEmpty(res)) {
            return null;
        }

        // Versioned URLs always use the resource host, not the dispatch host.
        String srcUrl = (self ? selfBackupUrl : otherBackupUrl) + res;
        CdnVersions versions = self ? selfVersions : otherVersions;
        boolean hasVersion = versions != null && versions.hasVersion(res);
        // For example, backup ".../name/" with res "img/a.png" and version "7" gives
        // ".../name/img/a.png?v=7". Without a matching version, the bare URL is returned.
        if (hasVersion) {
            return String.format("%s?v=%s", srcUrl, versions.getVersion(res));
        }

        return srcUrl;
    }

    /**
     * @param self true: 使用 selfName 对应的资源, false: 使用 otherName 对应的资源
     * @param res  资源相对路径
     */
    public String buildTimestampedUrl(boolean self, String res) {
        res = res.trim();
        if (TextUtils.isEmpty(res)) {
            return null;
        }

        // The dispatch URL is rebuilt from the active source on every call instead of reading
        // selfBaseUrl or otherBaseUrl.
        String dispatchUrl = HttpClient.baseUrl(getActiveSource().dispatchUrl) + (self ? selfName : otherName) + "/" + res;
        return String.format("%s%s%s", dispatchUrl, "?v=", System.currentTimeMillis());
    }

    private void updateBaseUrls(CdnSource cdnSource) {
        // currentSource is stored even when useChinaSource masks it, so it takes effect only if
        // the active source is not forced.
        currentSource = cdnSource;

        String dispatchUrl = HttpClient.baseUrl(getActiveSource().dispatchUrl);
        String resUrl = HttpClient.baseUrl(getActiveSource().resUrl);
        otherBaseUrl = dispatchUrl + otherName + "/";
        selfBaseUrl = dispatchUrl + selfName + "/";

        otherBackupUrl = resUrl + otherName + "/";
        selfBackupUrl = resUrl + selfName + "/";
    }

    /**
     * Keeps the text before the first dot: "album.json" becomes "album" and "a.b.c" becomes "a". A
     * name with no dot is returned whole.
     */
    private String stripExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.split("\\.")[0];
    }

    private CdnVersions readLocalVersions(String fileName) {
        String content = null;
        // A missing file, a read error, empty content or invalid JSON all make this return null,
        // so no versions are known until a fetch succeeds.
        try (FileInputStream inputStream = AppContext.context.openFileInput(fileName)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            content = new String(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(content)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                return new CdnVersions(jsonObject);
            }
        }

        return null;
    }

    private void writeLocalVersions(String jsonData, String fileName) {
        //写入本地
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            fos = AppContext.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jsonData.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fetchCdnConfig() {
        // The config is always looked up under selfName on the active dispatch host.
        String url = buildTimestampedUrl(true, "cdn.json");
        HttpClient.getInstance().request(url, new HttpClient.ApplyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // getString throws when "usedCdnName" is missing, which falls back to PRIMARY
                    // the same way as a parse error.
                    String usedCdnName = resultJson.getString("usedCdnName");
                    applyCdnName(usedCdnName);
                } catch (JSONException e) {
                    // The fallback to PRIMARY is not saved, so the next init still starts from the
                    // last saved name.
                    updateBaseUrls(CdnSource.PRIMARY);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode, String message) {
                updateBaseUrls(CdnSource.PRIMARY);
            }
        });
    }

    private String getSavedCdnName() {
        SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        String savedCdnName = null;
        if (sharedPreferences != null) {
            savedCdnName = sharedPreferences.getString("cdn_name", null);
        }
        return savedCdnName;
    }

    private void saveCdnName(String cdnName) {
        SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("cdn_sp_file", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // apply() writes in the background; the value is readable from this SharedPreferences
            // object right away.
            sharedPreferences.edit()
                    .putString("cdn_name", cdnName)
                    .apply();
        }
    }

}
