/*
 * Callback for a listener asked to delete one file named by a string.
 */
package com.example.ebook.interface_

interface deleteinterface {
    fun deletefile(file: String)
}
