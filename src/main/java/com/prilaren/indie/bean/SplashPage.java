package com.prilaren.indie.bean;

/** One page of the first-launch intro: its looping video in assets, its text and button text. */
public class SplashPage {

    private static final String ASSETS_DIR = "splash/";

    public final String videoName;
    public final String text;
    public final String buttonText;

    public SplashPage(String videoName, String text, String buttonText) {
        this.videoName = videoName;
        this.text = text;
        this.buttonText = buttonText;
    }

    public String getAssetsPath() {
        return ASSETS_DIR + videoName;
    }
}
