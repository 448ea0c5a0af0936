package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class MyBookRefreshEvent (var bookInfo: BookInfo,
                          private var isItem : Boolean,
                          private var position : Int) {
    val isItemReflesh get() = isItem
    val refreshPos get() = position
    internal fun isItemReflesh(): Boolean {
        return isItem
    }
    internal fun getBookInfo(): BookInfo {
        return bookInfo
    }
    internal fun getRefreshPos(): Int {
        return position
    }

}
