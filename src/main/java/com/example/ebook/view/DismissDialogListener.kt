/*
 * Dismisses the wrapped alert dialog whenever the attached view is clicked.
 */
package com.example.ebook.view

import android.app.AlertDialog
import android.view.View

internal class DismissDialogListener(private val alert: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        alert.dismiss()
    }
}
