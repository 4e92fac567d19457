/*
 * Wraps one notification id, which defaults to "0".
 */
package com.pelvara.typ.models

data class NotificationsModel(
    var id: String = "0"
)
