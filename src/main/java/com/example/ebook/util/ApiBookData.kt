/*
 * Singleton that runs catalog requests from ApiClient on an IO thread, delivers results on the
 * main thread and publishes them through the default EventBus. Book list calls post a
 * BookListEvent whose payload is null when the request fails. Tag fetches post a TagSetEvent only
 * when a body arrives. Every subscription is kept in one CompositeDisposable.
 */
package com.example.ebook.util

import android.util.Log

import com.example.ebook.util.event.BookListEvent
import com.example.ebook.util.event.TagSetEvent
import com.example.ebook.util.item.BookListResponse
import com.example.ebook.util.item.TagInfo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import retrofit2.Response

class ApiBookData private constructor() {
    private val mDisposables: CompositeDisposable = CompositeDisposable()

    /**
     * Results are ordered by publishedAt and limited to published books; skip and limit page
     * through them, so skip 20 with limit 10 asks for the third page of ten.
     */
    fun updateBookList(skip: Int, limit: Int) {
        val bookApi: Single<Response<BookListResponse>>? = ApiClient.get().api.getBookList(skip,limit,"publishedAt",true)
        bookApi?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.run {
            mDisposables.add(subscribeWith(object : DisposableSingleObserver<Response<BookListResponse>>() {
                override fun onSuccess(t: Response<BookListResponse>) {
                    // body() is null for a non-success HTTP status, so the event can carry null
                    // even when onError is not called.
                    val body = t.body()
                    Log.e("body",t.body().toString())
                    EventBus.getDefault().post(BookListEvent(body))
                }
                override fun onError(e: Throwable) {
                    EventBus.getDefault().post(BookListEvent(null))
                }
            }))
        }
    }
    /**
     * tags must hold at least four entries, read in order as year, system, grade and subject; a
     * shorter array throws before any request is made.
     */
    fun searchBookList(skip: Int, limit: Int, tags: Array<String>) {
        val bookApi: Single<Response<BookListResponse>>? = ApiClient.get().api.getBookListBySearch(skip,limit,"publishedAt",true,tags[0],tags[1],tags[2],tags[3])
        bookApi?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.run {
            mDisposables.add(subscribeWith(object : DisposableSingleObserver<Response<BookListResponse>>() {
                override fun onSuccess(t: Response<BookListResponse>) {
                    val body = t.body()
                    Log.e("body",t.body().toString())
                    EventBus.getDefault().post(BookListEvent(body))
                }
                override fun onError(e: Throwable) {
                    EventBus.getDefault().post(BookListEvent(null))
                }
            }))
        }
    }
    fun getFilterTag(){
        ApiClient.get().api.getTag()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .run {
                mDisposables.add(subscribeWith(object :DisposableSingleObserver<Response<TagInfo>>(){
                    override fun onSuccess(t: Response<TagInfo>) {
                        // A missing body returns without posting, and onError below posts nothing,
                        // so listeners receive no event on failure.
                        var body = t.body() ?: return
                        EventBus.getDefault().post(TagSetEvent(body))
                    }

                    override fun onError(e: Throwable) {

                    }

                }))
            }
    }
    companion object {
        var instance: ApiBookData? = null
        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun get(): ApiBookData {
            if (instance == null) {
                instance = ApiBookData()
            }
            return instance!!
        }
    }
}
