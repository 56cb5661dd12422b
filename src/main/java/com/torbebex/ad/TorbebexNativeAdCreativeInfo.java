package com.torbebex.ad;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The native ad as the server sends it: image and text assets, the click URL and the impression
 * trackers (each tracker URL is kept under the key "type").
 */
public class TorbebexNativeAdCreativeInfo {

    /**
     * Image sizes are kept as the strings the server sends; nothing in this class parses them.
     */
    private String icon_url;
    private String icon_width;
    private String icon_height;
    private String main_url;
    private String main_width;
    private String main_height;
    /**
     * vasttag and the four image sizes have setters only; nothing here reads them back.
     */
    private String vasttag;
    private String headline;
    private String description;
    private String cta;
    private String rating;
    private String advertiser;
    private String click_url;
    /**
     * Starts empty, so getTrackerslist gives null only after setTrackerslist was handed null.
     */
    private ArrayList<HashMap<String, String>> trackerslist = new ArrayList<>();

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setIcon_width(String icon_width) {
        this.icon_width = icon_width;
    }

    public void setIcon_height(String icon_height) {
        this.icon_height = icon_height;
    }

    public String getMain_url() {
        return main_url;
    }

    public void setMain_url(String main_url) {
        this.main_url = main_url;
    }

    public void setMain_width(String main_width) {
        this.main_width = main_width;
    }

    public void setMain_height(String main_height) {
        this.main_height = main_height;
    }

    public void setVasttag(String vasttag) {
        this.vasttag = vasttag;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getClick_url() {
        return click_url;
    }

    public void setClick_url(String click_url) {
        this.click_url = click_url;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this ad.
     */
    public ArrayList<HashMap<String, String>> getTrackerslist() {
        return trackerslist;
    }

    /**
     * Keeps the given list as is; later changes to it by the caller show here.
     */
    public void setTrackerslist(ArrayList<HashMap<String, String>> trackerslist) {
        this.trackerslist = trackerslist;
    }
}
