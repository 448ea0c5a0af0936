/*
 * Event object carrying a single BookInfo.
 */
package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class BookDownloadEvent(val book: BookInfo)
