package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class MyBookRefreshEvent (private var bookInfo: BookInfo,
                          private var isItem : Boolean,
                          private var position : Int) {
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
