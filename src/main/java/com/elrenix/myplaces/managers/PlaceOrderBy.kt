/*
 * Lists the sort keys for places, each paired with a fixed integer id.
 */
package com.elrenix.myplaces.managers

enum class PlaceOrderBy(val id: Int){
    DATE(0),
    STARS(1),
    DISTANCE(2)
}
