/*
 * Ties a SurfaceView's lifecycle to an MpvController. The holder callbacks attach the surface and
 * send its size when it is created, resend the size when it changes, and detach it when it is
 * destroyed. The position and duration getters pass through to the controller.
 */
package com.oblafen.streamforge.player

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView

class MpvSurfaceView(
    context: Context,
    private val controller: MpvController,
    private val onSurfaceReady: (() -> Unit)? = null,
) : SurfaceView(context), SurfaceHolder.Callback {
    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        controller.attach(holder)
        // The view's current size is sent right after attach, so the controller has dimensions
        // before onSurfaceReady fires.
        controller.updateSurfaceSize(width, height)
        onSurfaceReady?.invoke()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        controller.updateSurfaceSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        controller.detach()
    }

    /** The controller's playback position and length (the player's Ask AI reads the live moment). */
    fun currentPositionMs(): Long = controller.currentPositionMs

    fun currentDurationMs(): Long = controller.durationMs
}
