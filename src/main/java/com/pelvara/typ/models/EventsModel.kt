/*
 * Describes one event by id, branch, name, start and end times, venue, sponsor and photo path,
 * with dates and times kept as plain strings.
 */
package com.pelvara.typ.models

import java.io.Serializable

/**
 * Implements Serializable so instances can pass through Java serialization; because every property
 * has a default, Kotlin also generates a no-argument constructor.
 */
data class EventsModel(var eventId: Int=0,var branchId: String="", var eventName: String="",
                       var startDateTime: String="",var endDateTime: String="",var eventVenue: String="",
                       var description: String="",var sponsorName: String="",var conventName: String="",
                       var coConventName: String="",var eventPhotoPath: String="",var eventVenueAddress: String=""): Serializable
