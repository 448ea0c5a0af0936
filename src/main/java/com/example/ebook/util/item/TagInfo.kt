/*
 * Tag list payload; each Tag has an id, a label and a category.
 */
package com.example.ebook.util.item

data class TagInfo(
    val `data`: ArrayList<Tag>
) {
    data class Tag(
        val tagId: String,
        val label: String,
        val category: String
    )
}
