// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. Messages
// cross in-process as plain objects; no codec encodes them.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }
}
