/*
 * Describes a music library track from JSON, with nested tag lists in English and Chinese. Names
 * and tags are picked by LocaleUtil.getLanguageType, where 0 selects English. duration is
 * multiplied by 1000 and cast to long before TimeUtils formats it.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.util.LocaleUtil;
import com.prilaren.indie.util.TimeUtils;

import java.util.List;

public class LibMusic {

    @JsonProperty("originalCategory")
    public String originalCategory = "";

    @JsonProperty("filename")
    public String filename;

    @JsonProperty("showName")
    public String showName;

    @JsonProperty("showName_zh")
    public String showNameZh;

    @JsonProperty("duration")
    public float duration;

    @JsonProperty("tag")
    public LibMusicTag tag;

    @JsonProperty("free")
    public boolean free;

    @JsonIgnore
    public int downloadingProgress;

    @JsonIgnore
    public String getShowName() {
        // Any language type other than 0 gets showNameZh.
        return LocaleUtil.getLanguageType() == 0 ? showName : showNameZh;
    }

    @JsonIgnore
    public String getDuration() {
        // The long cast truncates rather than rounds: 12.3456 becomes 12345.
        return TimeUtils.formatDuration((long) (duration * 1000));
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing LibMusic.
     */
    public class LibMusicTag {
        @JsonProperty("zh")
        public List<String> tagZh;

        @JsonProperty("en")
        public List<String> tagsEn;

        @JsonIgnore
        public String getFirstTag() {
            //0 en; otherwise zh
            if (LocaleUtil.getLanguageType() == 0) {
                // An absent or empty list yields an empty string.
                return tagsEn != null && tagsEn.size() > 0 ? tagsEn.get(0) : "";
            } else {
                return tagZh != null && tagZh.size() > 0 ? tagZh.get(0) : "";
            }
        }
    }
}
