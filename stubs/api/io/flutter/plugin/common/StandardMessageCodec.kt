// Stand-in for the Flutter embedding's message codecs, which no registry here serves. Messages
// cross in-process as plain objects, so the codec encodes nothing.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
