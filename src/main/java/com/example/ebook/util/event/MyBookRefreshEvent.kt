/*
 * Event carrying a book, an item-refresh flag and the position to refresh.
 */
package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class MyBookRefreshEvent (var bookInfo: BookInfo,
                          val isItemRefresh : Boolean,
                          val refreshPos : Int)
