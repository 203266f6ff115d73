package com.draralor.player

import android.app.Activity

// Store without billing: every operation does nothing.
class Store(act: Activity, send: (String) -> Unit) {
    fun ready(): Boolean = false
    fun restore() {}
    fun buy(ref: String) {}
    fun done(token: String) {}
    fun price(): String = ""
    fun end() {}
}
