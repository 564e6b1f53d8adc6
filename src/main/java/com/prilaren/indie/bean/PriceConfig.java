/*
 * Jackson-mapped monthly, yearly, one-time and watermark prices, each an int that stays 0 when its
 * key is absent.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PriceConfig {

    @JsonProperty("monthlyPrice")
    public int monthlyPrice;

    @JsonProperty("yearlyPrice")
    public int yearlyPrice;

    @JsonProperty("onetimePrice")
    public int onetimePrice;

    @JsonProperty("watermarkPrice")
    public int watermarkPrice;
}
