/*
 * Callbacks reporting download progress, a finished file, or a failed file.
 */
package com.example.ebook.interface_

interface DownloadInterface {
    fun getDownloadProcess(process:Float,filename: String)
    fun getDownloadFile(file:String)
    fun getDownloadFail(file:String)
}
