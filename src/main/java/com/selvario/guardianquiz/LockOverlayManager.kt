/*
 * Puts the LockOverlayView on screen as a full-screen application overlay window and takes it
 * down on unlock. The window takes focus, so the answer field gets the keyboard and the view sees
 * the Back key. One overlay at most is up at a time.
 */
package com.selvario.guardianquiz

import android.content.Context
import android.graphics.PixelFormat
import android.view.WindowManager

object LockOverlayManager {

    private var appCtx: Context? = null
    private var overlay: LockOverlayView? = null
    private var onUnlocked: () -> Unit = {}

    fun attach(context: Context) {
        appCtx = context.applicationContext
    }

    fun setOnUnlocked(cb: () -> Unit) {
        onUnlocked = cb
    }

    fun show() {
        val ctx = appCtx ?: return
        if (overlay != null) return
        val view = LockOverlayView(ctx)
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE
        )
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        windowManager(ctx).addView(view, lp)
        overlay = view
    }

    fun notifyUnlocked() {
        overlay?.let { windowManager(it.context).removeView(it) }
        overlay = null
        onUnlocked()
    }

    private fun windowManager(ctx: Context) =
        ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
