package com.example.ebook.view

// What the book routes reach through parent.parent.parent: the running server (its storageBasePath and
// assetsFolder), and one step further the fragment's jsonReader
interface BookRouteScope {
    val parent: WebServiceRunnable
}
