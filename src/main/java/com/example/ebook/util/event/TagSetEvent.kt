package com.example.ebook.util.event

import com.example.ebook.util.item.TagInfo

class TagSetEvent (private var tagInfo : TagInfo) {
    internal fun getTagInfo(): TagInfo {
        return tagInfo
    }
}
