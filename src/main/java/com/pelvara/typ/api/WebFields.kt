/*
 * Holds string constants, mostly camelCase key names grouped loosely by feature, plus a few plain
 * values that contain spaces. Used as keys, these strings are compared exactly, case included, so
 * each must stay as written. Some neighbours differ only in case or in capitalised prefixes.
 * Fifteen of User's sixteen properties have a key here with the same spelling; flagToLogout has
 * none.
 */
package com.pelvara.typ.api

object WebFields {
    /**
     * Same spelling as User's memberId property, as are branchId, fname, lname, dob, mobileNo,
     * userType and the others User carries.
     */
    const val MEMBER_ID = "memberId"
    const val FNAME = "fname"
    const val MNAME = "mname"
    const val LNAME = "lname"
    const val SURNAME = "surname"
    const val SPOUSE_NAME = "spouseName"
    const val MOBILE_NO = "mobileNo"
    const val BRANCH_ID = "branchId"
    const val USER_TYPE = "userType"
    const val PROFILE_PIC_PATH = "profilePicPath"
    const val ADDRESS = "address"
    const val DOB = "dob"
    const val EMAIL = "email"
    const val OTP = "otp"
    const val PAGE_SIZE = "pageSize"
    const val PAGE_NUMBER = "pageNumber"
    const val MEMBER_SHIP_NO = "membershipNo"
    const val DOA = "doa"
    const val QUALIFICATION = "qualification"
    const val NATIVE = "native"
    const val BLOOD_GROUP = "bloodGroup"
    const val REFERED_BY = "referedBy"
    const val OCCUPATION = "occupation"
    /**
     * Differs from BLOOD_GROUP only by its lowercase g, and this lowercase form is the one User's
     * bloodgroup property spells.
     */
    const val BLOODGROUP = "bloodgroup"
    const val CO_CONVERNER = "coConverner"
    const val SPONSOR_NAME = "sponsorName"
    const val COMMITTEE_ID = "committeeId"
    const val FINANCIAL_YEAR_ID = "financialYearId"
    const val DEVICE_TOKEN = "deviceToken"
    const val DEVICE_TYPE = "deviceType"
    const val VERSION = "version"
    const val BRANCH_NAME = "branchName"
    const val EVENT_ALL_PHOTO_PATH = "eventAllPhotoPath"

    //Donor Api field
    const val DONOR_NAME = "donorName"
    const val DONOR_RESULT = "donorResult"

    //Atdc Api field
    const val ATDC_PACKAGE_ID = "aTDCPackageId"
    const val MALE_PRICE = "malePrice"
    const val ATDC_CENTER_ID = "aTDCCenterId"
    const val FEMALE_PRICE = "femalePrice"
    const val ATDC_CENTER_LIST = "ATDCCenterList"
    const val ATDC_OFFERS = "ATDCOffers"
    const val ATDC_OFFERS_IMAGE_LIST = "imageList"
    const val ATDC_TEST_PRICE_LIST = "ATDCTestPriceList"
    const val TEST_NAMES = "testNames"
    const val CENTER_NAME = "centerName"
    const val CONVENT_NAME = "conventName"
    const val AGE_LOWER_LIMIT = "ageLowerLimit"
    const val AGE_UPPER_LIMIT = "ageUpperLimit"
    const val AMT = "amt"
    const val RES_PHONE_NO = "resPhoneNo"
    /**
     * Begins with a capital, like JobResult and SearchMemberResult, whereas donorResult and
     * eventResult begin lowercase.
     */
    const val AD_RESULT = "AdResult"
    const val AD_ID = "adId"
    const val AD_TYPE_ID = "adTypeId"
    const val AD_NAME = "adName"
    const val IMAGE_URL = "imageUrl"
    const val CLICK_URL = "clickUrl"
    const val AD_DATE = "adDate"
    const val IS_ACTIVE = "isActive"
    const val DESCRIPTION = "description"
    const val START_DATE_TIME = "startDateTime"
    const val END_DATE_TIME = "endDateTime"

    //event Api field
    const val EVENT_NAME = "eventName"
    const val EVENT_ID = "eventId"
    const val EVENT_VENUE = "eventVenue"
    const val EVENT_DATE = "eventDate"
    const val EVENT_PHOTO_PATH = "eventPhotoPath"
    const val EVENT_RESULT = "eventResult"
    const val EVENT_VENUE_ADDRESS = "eventVenueAddress"
    const val EVENT_PDF_NAME = "eventPdfName"
    const val EVENT_PDF_PATH = "eventPdfPath"

    //commattee
    const val DESIGNATION_TYPE = "designationType"
    const val TEST_NAME = "testName"
    const val PRICE = "price"
    const val OFFICE_ADDRESS_ONE = "officeAddress1"
    const val OFFICE_ADDRESS_TWO = "officeAddress2"
    const val OFFICE_AREA = "officeArea"
    const val OFFICE_CITY = "officeCity"
    const val OFFICE_STATE = "officeState"
    const val OFFICE_PIN_CODE = "officePincode"
    const val OFFICE_WEBSITE = "officeWebsite"
    const val RES_ADDRESS_ONE = "resAddress1"
    const val RES_ADDRESS_TWO = "resAddress2"
    const val RES_AREA = "resArea"
    const val RES_CITY = "resCity"
    const val RES_STATE = "resState"
    const val RES_PINCODE = "resPincode"
    const val OFFICE_NAME = "officeName"
    const val OFFICE_PHONE_NO = "officePhoneNo"
    const val OFFICE_EMAIL = "officeEmail"

    /**
     * General keys with no feature prefix, unlike the grouped ones around them.
     */
    const val TYPE = "type"
    const val MESSAGE = "message"
    const val STATUS = "status"
    const val DATA = "data"
    //Member BirthDay Anniversary Api field
    const val MEMBER_TYPE = "memberType"
    const val MEMBER_BIRTHDAY_LIST = "memberBirtdayList"
    const val MEMBER_ANNIVERSARY_LIST = "memberAniversaryList"

    //Committee Api field
    const val CONTACT_NUMBER = "contactNumber"

    const val IS_PAID = "isPaid"
    const val AD_TIMER_SECOND = "adTimerSecond"

    /**
     * Forms a pair with START_LIMIT, separate from the PAGE_SIZE and PAGE_NUMBER pair.
     */
    const val END_LIMIT = "endLimit"
    const val START_YEAR = "startYear"
    const val END_YEAR = "endYear"
    const val YEAR = "year"
    //Job Api field
    const val JOB_DATE = "jobDate"
    const val JOB_TITLE = "jobTitle"
    const val JOB_ID = "jobId"
    const val JOB_RESULT = "JobResult"
    const val PACKAGE_NAME = "packageName"
    const val START_LIMIT = "startLimit"
    const val PHOTO_ID = "PhotoId"
    const val FACEBOOK_URL = "facebookUrl"
    /**
     * Spelled with a single capital T, followed by records in lowercase.
     */
    const val TOTAL_RECORDS = "Totalrecords"
    const val BUSINESS_CATEGORY = "businessCategory"
    const val NAME = "name"
    const val BUSINESS_CATEGORY_NAME = "businessCategoryName"
    const val PHOTO_ID_PATH = "photoIdPath"
    const val SEARCH_MEMBER_RESULT = "SearchMemberResult"
    /**
     * These four values contain spaces, unlike every key name above.
     */
    const val YUVAK_PARISHAD = "Yuvak Parishad"
    const val KISHORE__MANDAL = "Kishore Mandal"
    /**
     * Same text as KISHORE__MANDAL but wrapped in single quotes, which are part of the string.
     * TYP_MEMBER pairs with TYP__MEMBER in the same way.
     */
    const val KISHORE_MANDAL = "'Kishore Mandal'"
    const val TYP__MEMBER = "TYP Member"
    const val TYP_MEMBER = "'TYP Member'"
    const val VERSION_TYPE = "VersionType"
}
