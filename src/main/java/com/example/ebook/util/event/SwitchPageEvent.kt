/*
 * Event carrying one page number.
 */
package com.example.ebook.util.event

class SwitchPageEvent(val page: Int)
