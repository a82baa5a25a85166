/*
 * Builds the single Retrofit service the screens use, over an OkHttp client whose cookie jar and
 * interceptor share one cookie map, so a token set by any response is attached to later requests.
 */
package com.vellezo.cbt.network

import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One client for the whole program. It keeps the cookies that the server sets (the session and
 * XSRF-TOKEN) and sends XSRF-TOKEN back, URL-decoded, as the X-XSRF-TOKEN header.
 */
object ApiClient {
    /**
     * Keyed by cookie name alone, so a new cookie replaces any earlier one of the same name
     * whatever its domain or path.
     */
    private val cookies = ConcurrentHashMap<String, Cookie>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { this@ApiClient.cookies[it.name] = it }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            cookies.values.filter { it.matches(url) }
    }

    private val httpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // Until a response has set XSRF-TOKEN, requests go out without the header.
            cookies["XSRF-TOKEN"]?.let {
                request.header("X-XSRF-TOKEN", URLDecoder.decode(it.value, "UTF-8"))
            }
            chain.proceed(request.build())
        }
        .build()

    /**
     * The base URL is read from the system property once, when this object is first initialised;
     * Retrofit needs it to end in a slash.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("cbt.api.url", "http://localhost:8000/"))
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
