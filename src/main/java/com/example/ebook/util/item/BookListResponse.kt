/*
 * Wraps a book list reply as a status string plus its data payload.
 */
package com.example.ebook.util.item

data class BookListResponse(
    val `data`: Data,
    val status: String
)
