/*
 * Answers whether an effect group or filter group is marked new, using a NewGroup loaded once and
 * cached in a static field. Every public method loads the config on first use, so no separate init
 * call is needed. Removals change only the cached lists, and nothing here writes them back, so
 * they last until the process ends.
 */
package com.prilaren.indie.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.indie.bean.NewGroup;
import com.prilaren.indie.util.AssetHelper;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;

import java.io.IOException;

public class NewGroupConfig {
    private static NewGroup cachedConfig;

    /**
     * Prefers the downloaded config file and falls back to the bundled asset when reading the file
     * gives null. If reading or parsing throws IOException, a freshly constructed NewGroup is
     * cached so that later calls skip loading.
     */
    private static void loadConfig() {
        try {
            String json = FileUtil.readFile(RemoteConfigManager.newConfigFile.getPath());
            if (json == null) {
                json = AssetHelper.readAssetText("config/new_config.json");
            }
            cachedConfig = JsonUtils.readValue(json, new TypeReference<NewGroup>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
            cachedConfig = new NewGroup();
        }
    }

    //New Effect Group
    public static boolean isNewEffectGroup(String group) {
        if(cachedConfig == null) {
            loadConfig();
        }
        if (cachedConfig.isNewEffectGroupsNull()) {
            return false;
        }
        for (String newEffect : cachedConfig.newEffectGroups) {
            if (newEffect.equals(group)) {
                return true;
            }
        }
        return false;
    }

    public static void removeNewEffectGroup(String group) {
        if(cachedConfig == null) {
            loadConfig();
        }
        if (cachedConfig.isNewEffectGroupsNull()) {
            return;
        }
        // Breaking right after the removal ends the for-each loop before its iterator can throw
        // ConcurrentModificationException. Only the first equal entry is removed.
        for (String effect : cachedConfig.newEffectGroups) {
            if (effect.equals(group)) {
                cachedConfig.newEffectGroups.remove(effect);
                break;
            }
        }
    }

    //New Filter Group
    public static boolean isNewFilterGroup(String group) {
        if(cachedConfig == null) {
            loadConfig();
        }
        if (cachedConfig.isNewFilterGroupsNull()) {
            return false;
        }
        for (String newFilter : cachedConfig.newFilterGroups) {
            if (newFilter.equals(group)) {
                return true;
            }
        }
        return false;
    }

    public static void removeNewFilterGroup(String group) {
        if(cachedConfig == null) {
            loadConfig();
        }
        if (cachedConfig.isNewFilterGroupsNull()) {
            return;
        }
        for (String filter : cachedConfig.newFilterGroups) {
            if (filter.equals(group)) {
                cachedConfig.newFilterGroups.remove(filter);
                break;
            }
        }
    }
}
