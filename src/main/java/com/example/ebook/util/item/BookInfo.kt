/*
 * Holds one book's metadata and local state: publish and update times, tags, per-part sizes, a
 * downloaded flag and a download percent text. Every field has a default value, so a BookInfo can
 * be built with no arguments, and unpublishedAt accepts any type.
 */
package com.example.ebook.util.item

data class BookInfo(
        var bookId: String = "",
        var createdAt: Long = 0,
        var displayName: String = "",
        var interactiveObjectId: String = "",
        var isPublish: Boolean = false,
        var publishedAt: Long = 0,
        var tags: List<String> = listOfNotNull(),
        var unpublishedAt: Any = 0,
        var updatedAt: Long = 0,
        var status: String = "",
        var coverSize: Long = 0,
        var bookSize: Long = 0,
        var dataSize: Long = 0,
        var interSize: Long = 0,
        var mediaSize: Long = 0,
        var totalSize: Long = 0,
        var isDownload: Boolean = false,
        var downloadPercent: String = ""
)
