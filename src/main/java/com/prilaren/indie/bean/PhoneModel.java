package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device model of the list in config/samsungJSeriesModelList.json.
 */
public class PhoneModel {

    @JsonProperty("deviceModel")
    public String deviceModel;
}
