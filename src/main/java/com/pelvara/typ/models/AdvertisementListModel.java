package com.pelvara.typ.models;

/**
 * One advertisement of a branch (type "1" for the banner, "2" for the full-screen ad): what the
 * screens show and open; the other values of the constructors are not kept.
 */
public class AdvertisementListModel {
    /**
     * The fields are not final because the empty loading-row model leaves them null and false.
     */
    private String imageUrl;
    private String clickUrl;
    private boolean fullScreen;

    /**
     * An empty model, used as the loading footer row of the list.
     */
    public AdvertisementListModel() {
    }

    public AdvertisementListModel(String adId, String branchId, String adTypeId, String adName, String imageUrl,
                                  String clickUrl, String startDateTime, String endDateTime, boolean isActive) {
        // Without the flag the ad is a banner.
        this(adId, branchId, adTypeId, adName, imageUrl, clickUrl, startDateTime, endDateTime, isActive, false);
    }

    public AdvertisementListModel(String adId, String branchId, String adTypeId, String adName, String imageUrl,
                                  String clickUrl, String startDateTime, String endDateTime, boolean isActive,
                                  boolean fullScreen) {
        // Only these three are kept; the ids, type, name, dates and active flag are not.
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.fullScreen = fullScreen;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * A full-screen ad is listed first, in a row 450 high against 200 for a banner.
     */
    public boolean isFullScreen() {
        return fullScreen;
    }
}
