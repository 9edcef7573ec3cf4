// Stand-in for the Flutter embedding's EventChannel, which no registry here serves. Dart's
// "listen" and "cancel" calls arrive as MethodCalls through the given BinaryMessenger; each event
// is sent back on the same channel.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event, null)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                }
                reply.reply(null)
            }
        })
    }
}
