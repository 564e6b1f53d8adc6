/*
 * A selectable text color: its id and its color string.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnimTextColor {
    @JsonProperty("id")
    public int id;
    @JsonProperty("colorStr")
    public String colorStr;
}
