package com.example.ebook.util.event

import com.example.ebook.util.item.BookInfo

class BookRefreshEvent(isItem : Boolean, book : BookInfo) {
    private var bookInfo : BookInfo = book
    private var isItem : Boolean = isItem

    internal fun isItemReflesh():Boolean{
        return isItem
    }
    internal fun getBook(): BookInfo {
        return bookInfo
    }
}
