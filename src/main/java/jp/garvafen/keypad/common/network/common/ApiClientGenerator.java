/*
 * Makes a working implementation of serviceClass's annotated interface. A new Retrofit instance is
 * built on every call.
 */
package jp.garvafen.keypad.common.network.common;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client of a service: JSON through the given Gson, calls as RxJava Observables.
 */
public class ApiClientGenerator {

    public static <S> S generate(Class<S> serviceClass, String baseUrl, Gson gson) {
        // Retrofit rejects a base URL whose path does not end in '/'. The Gson instance decides
        // field naming and date parsing for every body.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(serviceClass);
    }
}
