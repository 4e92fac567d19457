package com.pelvara.typ.models;

/**
 * One ATDC test package: its name, prices for men and women, and its tests joined as "A, B".
 */
public class ATDCPackageListModel {
    private final String packageName;
    private final Integer malePrice;
    private final Integer femalePrice;
    private final String testName;

    /**
     * Prices are whole amounts, shown in the package row as "Male :- 1999".
     */
    public ATDCPackageListModel(String packageName, Integer malePrice, Integer femalePrice, String testName) {
        this.packageName = packageName;
        this.malePrice = malePrice;
        this.femalePrice = femalePrice;
        this.testName = testName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getMalePrice() {
        return malePrice;
    }

    public Integer getFemalePrice() {
        return femalePrice;
    }

    public String getTestName() {
        // A single string, already joined, such as "Complete Blood Count, HbA1c, ECG".
        return testName;
    }
}
