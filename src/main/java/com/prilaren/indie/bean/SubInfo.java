package com.prilaren.indie.bean;

/**
 * One entry of sub_info.json: the subscription text shown in SubInfoDialog.
 */
public class SubInfo {

    public String subInfo;
}
