/*
 * Event carrying a book and a flag marking an item refresh.
 */
package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class BookRefreshEvent(val isItemRefresh : Boolean, val book : BookInfo)
