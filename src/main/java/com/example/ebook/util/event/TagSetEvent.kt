/*
 * Event carrying the TagInfo to set; it can be reassigned.
 */
package com.example.ebook.util.event

import com.example.ebook.util.item.TagInfo

class TagSetEvent (var tagInfo : TagInfo)
