/*
 * Lazily built singleton holding a Retrofit service for the book catalog API, with Gson parsing,
 * RxJava2 Single results and OkHttp logging of full request and response bodies. Constructing the
 * single instance stores the service in a companion field, which the api property then returns.
 */
package com.example.ebook.util

import com.example.ebook.util.item.BookListResponse
import com.example.ebook.util.item.TagInfo

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class ApiClient private constructor() {
    init {
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // callTimeout limits the whole call, including connecting, writing and reading, to 14
        // seconds.
        val builder = OkHttpClient.Builder().callTimeout(14,TimeUnit.SECONDS)
        val client = builder.addInterceptor(interceptor).build()
        bookApi = Retrofit.Builder()
            .baseUrl(serverAddress("https://catalog.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            .build().create(Api::class.java)
    }

    /**
     * Non-null once the constructor has run, which get() ensures before it returns the instance.
     */
    val api: Api
        get() = bookApi!!

    companion object {
        private  var bookApi: Api? = null
        val interceptor = HttpLoggingInterceptor()

        var instance: ApiClient? = null

        @Synchronized
        fun get(): ApiClient {
            if (instance == null) {
                instance = ApiClient()
            }
            return instance!!
        }
    }

    interface  Api{
        @GET("books")
        fun getBookList(@Query("skip")skip:Int,@Query("limit")limit:Int,@Query("orderBy")orderBy:String,@Query("isPublish")isPublish:Boolean):Single<Response<BookListResponse>>
        /**
         * The four tags[] parameters reuse the same query key and are sent in argument order.
         */
        @GET("books")
        fun getBookListBySearch(@Query("skip")skip:Int,@Query("limit")limit:Int,@Query("orderBy")orderBy:String,@Query("isPublish")isPublish:Boolean,@Query("tags[]")schoolYear:String,@Query("tags[]")schoolSystem:String,@Query("tags[]")schoolGrade:String,@Query("tags[]")schoolSubject:String):Single<Response<BookListResponse>>
        @GET("tags")
        fun getTag():Single<Response<TagInfo>>
    }
}
