/*
 * Bridges Flutter method-channel calls to the Android reader. Touch calls become MotionEvents sent
 * to the reader activity's GL view; paging, exit and tips calls go straight to QuanoZoViewer. Only
 * getBookPlayMode and unknown methods answer the result.
 */
package com.quanozo.saassdk.flutter

import android.content.res.Resources
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import cn.quanozo.QuanoZoViewer
import com.quanozo.saassdk.EllaReaderActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEventChannel(activity: AppCompatActivity?): MethodChannel.MethodCallHandler {

    private val activity: AppCompatActivity? = activity

    // Forwards a touch at the given dp coordinates from Flutter to the reader's GL view
    private fun sendTouch(action: Int, call: MethodCall) {
        // A missing x or y makes the non-null assertion throw a NullPointerException.
        val x = call.argument<Number>("x")!!.toFloat()
        val y = call.argument<Number>("y")!!.toFloat()
        val motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), action, dpToPx(x), dpToPx(y), 0)
        // If the activity is null or another type, the event is built but never dispatched.
        if (activity is EllaReaderActivity) {
            activity.getGLSurfaceView().dispatchTouchEvent(motionEvent)
        }
    }

    private fun dpToPx(dp: Float): Float {
        // Uses system display metrics, so a density of 2.0 turns 100 dp into 200 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "onClickUp" -> { sendTouch(MotionEvent.ACTION_UP, call) }
            "onClickDown" -> { sendTouch(MotionEvent.ACTION_DOWN, call) }
            "onMove" -> { sendTouch(MotionEvent.ACTION_MOVE, call) }
            "refreshReader" -> { if (activity is EllaReaderActivity) activity.exitReader() }
            "pageUp" -> QuanoZoViewer.pageUp()
            "pageDown" -> QuanoZoViewer.pageDown()
            "getBookPlayMode" -> result.success(QuanoZoViewer.getBookPlayMode().toInt())
            "exit" -> QuanoZoViewer.endBookViewer()
            "showTips" -> QuanoZoViewer.popWebView()
            else -> result.notImplemented()
        }
    }

}
