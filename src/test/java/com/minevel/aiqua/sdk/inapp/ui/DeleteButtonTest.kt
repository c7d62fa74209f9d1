/*
 * Adds the delete button to a relative layout and checks it: its image resource, and a square size
 * equal to ScreenMetrics' delete size. It also checks the rules that pin it bottom centre with the
 * close-button bottom margin, and that it starts gone.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.quantumgraph.qg.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeleteButtonTest {

    @Test
    fun showsDeleteImageSizedAndPinnedBottomCentreAndStartsGone() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = RelativeLayout(activity)
        activity.setContentView(parent)
        val button = DeleteButton(activity)
        parent.addView(button)

        val metrics = ScreenMetrics(activity)
        val params = button.layoutParams as RelativeLayout.LayoutParams
        assertEquals(R.drawable.inapp_delete_button, shadowOf(button.drawable).createdFromResId)
        // Layout params hold whole pixels, so the float size is truncated before comparing; 64 dp
        // at density 1.5 gives 96.
        assertEquals(metrics.deleteButtonSize().toInt(), params.width)
        assertEquals(metrics.deleteButtonSize().toInt(), params.height)
        assertEquals(RelativeLayout.TRUE, params.rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
        assertEquals(RelativeLayout.TRUE, params.rules[RelativeLayout.CENTER_HORIZONTAL])
        assertEquals(metrics.closeButtonBottomMargin().toInt(), params.bottomMargin)
        assertEquals(View.GONE, button.visibility)
    }
}
