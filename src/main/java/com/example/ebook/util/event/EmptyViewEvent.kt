/*
 * Event with no data; its type alone is the signal.
 */
package com.example.ebook.util.event

class EmptyViewEvent
