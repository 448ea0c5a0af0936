/*
 * Event carrying a book list response, which may be null.
 */
package com.example.ebook.util.event

import com.example.ebook.util.item.BookListResponse

class BookListEvent(var response : BookListResponse?)
