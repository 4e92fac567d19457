package com.pelvara.typ.models;

/**
 * One offer image of the ATDC centres.
 */
public class ATDCOffersModel {
    private final String image;

    public ATDCOffersModel(String image) {
        // The offer's tap opens nothing; only the picture is shown.
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
