/*
 * Holds relative endpoint paths for the @Url argument of RetrofitInterface calls, resolved against
 * the base URL. None starts with a slash. With a base ending in api/, Member/doMemberLogin
 * resolves to api/Member/doMemberLogin on the same host; a leading slash would drop the api/
 * segment.
 */
package com.pelvara.typ.api

object WebLinks {
    const val GET_VERSION_DETAILS = "Version/gerVersionDetails"
    const val LOGOUT = "Member/doLogout"

    //event api
    const val GET_ALL_EVENT_PHOTO = "Event/getAllEventPhoto/"
    /**
     * URL path segments are case-sensitive, and this group mixes event and Event, so each path is
     * sent exactly as written.
     */
    const val GET_ALL_EVENT_PDF = "event/getallEventPdf/"
    const val GET_EVENT_BY_ID = "event/getEventbyId"
    const val GET_PAST_EVENT = "Event/getPastEvent/"
    const val GET_UPCOMING_EVENT = "Event/getUpcomingEvent"

    //Donor Api Start
    const val GET_ALL_FINANCIAL_YEAR = "Donor/getAllFinancialYear"

    const val GET_DONOR_BY_BRANCH_AND_YEAR = "Donor/getDonorbyBranchAndYear"
    //Donor Api End
    //Atdc Api Start
    const val GET_ATDC_CENTER_BY_BRANCH_ID = "ATDC/getATDCCenterBybranchId/"

    const val GET_ATDC_CENTER_TEST_BY_BRANCH_ID = "ATDC/getATDCCenterTestBybranchId/"

    //Atdc Api End
    //Committee Api Start
    const val GET_COMMITTEE_BY_BRANCH_ID = "Committee/getCommitteeBybranchId"

    const val GET_COMMITTEE_MEMBERS_BY_BRANCH_ID_AND_YEAR = "CommitteeMember/getCommitteeMembersBybranchIdandyear"

    //jobs Api Start
    const val UPDATE_JOB = "Job/UpdateJob"

    const val ADD_JOB = "Job/addJob"

    //Jobs Api End
    //Member Birthday Reminder Api Start
    const val GET_MEMBER_BIRTHDAY_REMINDER = "Member/getMemberBirthdayReminder"
    const val GET_ALL_BRANCH = "Branch/getAllBranch"
    const val SEARCH_MEMBER = "Member/searchMember"
    const val GET_ACTIVE_BY_BRANCH_ID = "Ad/getActiveAdByBranchId"
    const val GET_BUSINESS_CATEGORY = "Member/getBusinessCategory"
    const val GET_JOB_BY_MEMBER_ID = "Job/getJobByMemberId"
    const val UPDATE_IS_REQUEST = "Member/updateIsRequest"
    const val GET_JOB_BY_BRANCH_ID = "Job/getJobByBranchId"
    const val GET_MEMBER_PERSONAL_DETAILS_BY_ID = "Member/getMemberPersonaldetailsById/"
    const val GET_MEMBER_PROFESSIONAL_DETAILS_BY_ID = "Member/getMemberProfessionaldetailsById/"
    const val UPDATE_MEMBER_PROFESSIONAL = "Member/updateMemberProfessional"
    const val UPDATE_MEMBER_PERSONAL = "Member/updateMemberPersonal"
    const val REGISTER_MEMBER = "Member/registerMember"
    const val GET_MEMBER_TYPE = "Member/getMemberType"
    const val REGISTER = "Member/addMember"
    const val VERIFY_OTP = "Member/verifyOTP/"
    const val LOGIN = "Member/doMemberLogin"
    const val GET_ATDC_ALL_PACKAGE = "ATDCPackage/getAllPackage/"
}
