/*
 * Holds analytics event names as compile-time string constants, each usable as an event id when
 * logging.
 */
package com.elrenix.myplaces.analytics

class AnalyticsEvents {
    companion object{
        const val ANALYTICS_ADD_MORE_PICTURES = "want_add_more_pictures"
        const val ANALYTICS_ADD_NEW_PLACE = "add_new_place_internally"
        const val ANALYTICS_ADD_NEW_PUBLIC_PLACE = "add_new_place_public"
        const val ANALYTICS_REMOVE_PLACE = "remove_place"
    }
}
