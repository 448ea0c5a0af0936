/*
 * Event with tag ids and an all-books flag for a search.
 */
package com.example.ebook.util.event

class BookSearchApiEvent(val tags: Array<String>, val isAllBook: Boolean)
