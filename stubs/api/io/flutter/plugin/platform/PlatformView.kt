// Stand-in for the Flutter embedding's platform view types, which no registry here serves.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
