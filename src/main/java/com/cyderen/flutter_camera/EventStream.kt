package com.cyderen.flutter_camera

import io.flutter.plugin.common.EventChannel

/**
 * Sends events to Dart while Dart listens, and drops them otherwise.
 */
class EventStream : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun post(event: Any) {
        sink?.success(event)
    }
}

val focusedStateStream = EventStream()

val accelerationStream = EventStream()
