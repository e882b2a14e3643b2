/*
 * Declares exactly two actions, START and STOP, with no attached data or behavior.
 */
package com.elrenix.myplaces.services

enum class Actions {
    START, STOP
}
