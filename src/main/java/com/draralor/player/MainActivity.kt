package com.draralor.player

private const val ASSETS = "appassets.androidplatform.net"
