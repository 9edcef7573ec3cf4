// Stand-in for the Flutter engine and its Dart side, which are not rebuilt here: an in-process
// BinaryMessenger, the platform view registry, the plug-in binding, and a Dart side that calls
// methods, listens to event channels and records what the platform sends it. Messages cross as
// plain objects; the main looper is the platform thread.
package host

import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Shadows.shadowOf

class FlutterEngineStandIn(private val context: Context) : BinaryMessenger, PlatformViewRegistry {
    private val platformHandlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    /** What the platform sent to Dart, in order: (channel, MethodCall or event). */
    val received = mutableListOf<Pair<String, Any?>>()
    var onReceive: (String, Any?) -> Unit = { _, _ -> }
    private var awaited = 0

    private val binding = FlutterPlugin.FlutterPluginBinding(context, this, this)

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        received.add(channel to message)
        onReceive(channel, message)
        callback?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        return factories.put(viewTypeId, factory) == null
    }

    fun attach(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)

    fun createView(viewType: String, viewId: Int, args: Any?): PlatformView {
        return factories.getValue(viewType).create(context, viewId, args)
    }

    /** Dart calls a method; answers the reply (a one-element list, or null for notImplemented). */
    fun call(channel: String, method: String, arguments: Any? = null): List<*>? {
        var reply: Any? = Unset
        platformHandlers.getValue(channel).onMessage(MethodCall(method, arguments)) { reply = it }
        check(idleUntil { reply !== Unset }) { "no reply to $method" }
        return reply as List<*>?
    }

    fun listen(channel: String) = call(channel, "listen")

    fun cancel(channel: String) = call(channel, "cancel")

    /** Runs the platform thread until the condition holds, for the given time at the most. */
    fun idleUntil(millis: Long = 5000, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /** Waits for the platform's next call of this method to Dart and answers its arguments. */
    fun awaitCall(method: String): Any? {
        val isIt = { message: Pair<String, Any?> -> (message.second as? MethodCall)?.method == method }
        check(idleUntil { received.drop(awaited).any(isIt) }) { "no call of $method" }
        awaited += received.drop(awaited).indexOfFirst(isIt) + 1
        return (received[awaited - 1].second as MethodCall).arguments
    }

    private object Unset
}
