/*
 * When the engine attaches, registers a view factory under "flutter_camera_view" that builds a
 * CameraView on the engine's messenger for each created view. It also sets up the two event
 * channels, whose handlers are the file-level focusedStateStream and accelerationStream. On
 * detach, only those two stream handlers are cleared; the view factory stays registered.
 */
package com.cyderen.flutter_camera

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The plug-in the Flutter engine attaches: registers the camera view and its two event streams.
 */
class FlutterCameraPlugin : FlutterPlugin {
    /**
     * Kept so that onDetachedFromEngine can remove the handler from the same channel.
     */
    private var focusedStateChannel: EventChannel? = null
    private var accelerationChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory("flutter_camera_view", object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Suppress("UNCHECKED_CAST")
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                return CameraView(context, viewId, binding.binaryMessenger, args as Map<String, Any>?)
            }
        })
        focusedStateChannel = EventChannel(binding.binaryMessenger, "flutter_camera_focused_state").apply {
            setStreamHandler(focusedStateStream)
        }
        accelerationChannel = EventChannel(binding.binaryMessenger, "flutter_camera_acceleration").apply {
            setStreamHandler(accelerationStream)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        focusedStateChannel?.setStreamHandler(null)
        accelerationChannel?.setStreamHandler(null)
    }
}
