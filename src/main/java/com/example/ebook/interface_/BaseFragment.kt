/*
 * Contract for a fragment that sets up its widgets from a given view.
 */
package com.example.ebook.interface_

import android.view.View

interface BaseFragment {
    fun initView(view: View)
}
