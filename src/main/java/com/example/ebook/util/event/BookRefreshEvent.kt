package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class BookRefreshEvent(val isItemReflesh : Boolean, val book : BookInfo) {
    private var bookInfo : BookInfo = book
    private var isItem : Boolean = isItemReflesh

    internal fun isItemReflesh():Boolean{
        return isItem
    }
    internal fun getBook(): BookInfo {
        return bookInfo
    }
}
