/*
 * Callback that FileHelper.unzip calls once per archive entry, with that entry's name.
 */
package com.example.ebook.interface_

interface unZipinterface {
    fun getUnzipprocess(filename: String)
}
