/*
 * Jackson-mapped lists of new effect and filter group strings; the two checks return true when a
 * list is missing or empty and are left out of JSON output.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NewGroup {
    @JsonProperty("newEffectGroups")
    public List<String> newEffectGroups;
    @JsonProperty("newFilterGroups")
    public List<String> newFilterGroups;
    @JsonIgnore
    public boolean isNewEffectGroupsNull() {
        return newEffectGroups == null || newEffectGroups.size() <= 0;
    }

    @JsonIgnore
    public boolean isNewFilterGroupsNull() {
        return newFilterGroups == null || newFilterGroups.size() <= 0;
    }
}
