package com.pelvara.typ.models;

/**
 * One ATDC diagnostic centre of a branch; mobileNumber may hold several numbers separated by commas.
 */
public class ATDCListModel {
    private final String centerName;
    private final String address;
    private final String mobileNumber;

    /**
     * id and branchName are accepted but not kept.
     */
    public ATDCListModel(String id, String branchName, String centerName, String address, String mobileNumber) {
        this.centerName = centerName;
        this.address = address;
        this.mobileNumber = mobileNumber;
    }

    public String getCenterName() {
        return centerName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * With several numbers, the contact tap offers a picker of them; with one, it dials straight
     * away.
     */
    public String getMobileNumber() {
        return mobileNumber;
    }
}
