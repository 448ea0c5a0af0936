/*
 * On each click, posts a SwitchPageEvent with value 0 on the default EventBus.
 */
package com.example.ebook.view

import android.view.View
import com.example.ebook.util.event.SwitchPageEvent
import org.greenrobot.eventbus.EventBus

internal object SwitchToOnlineBookListener : View.OnClickListener {
    override fun onClick(view: View) {
        EventBus.getDefault().post(SwitchPageEvent(0))
    }
}
