/*
 * Stand-in for the merchant control plane, for runs and tests here: the notification inbox that
 * GwabsPushClient reads. Each business keeps its items newest first (ControlPlaneState.addNotification adds
 * one when something notable happens, e.g. a recorded collection); GET lists them, and POST
 * .../{id}/read stamps an unread item with the time it was read (404 for an id the business does
 * not hold).
 */
package stubs.controlplane

import org.json.JSONObject

internal fun inboxRoutes(s: ControlPlaneState): List<Route> = listOf(
    Route("GET", "/sdk/v1/merchant/notifications") { call ->
        json(jsonArray(s.business(call.account).notifications))
    },
    Route("POST", "/sdk/v1/merchant/notifications/{id}/read") { call ->
        val item = s.business(call.account).notifications.firstOrNull { it.getString("id") == call.params["id"] }
            ?: refuse(404, "NOT_FOUND", "No notification ${call.params["id"]}.")
        if (item.isNull("readAtEpochSeconds")) item.put("readAtEpochSeconds", s.nowSec())
        json(JSONObject().put("id", item.getString("id")).put("readAtEpochSeconds", item.getLong("readAtEpochSeconds")))
    },
)
