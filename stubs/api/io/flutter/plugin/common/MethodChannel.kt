// Stand-in for the Flutter embedding's MethodChannel, which no registry here serves. It routes
// through the given BinaryMessenger: a call arrives as a MethodCall, and the reply is a one-element
// list holding the result, or null for notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(methodCall: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments), null)
    }
}
