/*
 * Book list paired with an Int total.
 */
package com.example.ebook.util.item

data class Data(
    val books: ArrayList<BookInfo>,
    val total: Int
)
