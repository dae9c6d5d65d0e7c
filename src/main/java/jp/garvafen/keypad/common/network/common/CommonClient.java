/*
 * Shared retry policy for the API Observables.
 */
package jp.garvafen.keypad.common.network.common;

import java.io.IOException;

import retrofit2.HttpException;
import rx.Observable;

/**
 * Common handling of the API calls.
 */
public class CommonClient {

    private static final int MAX_RETRY = 3;

    /**
     * Subscribes again, up to MAX_RETRY times, when the call fails on the network or with an HTTP
     * error.
     */
    public static <T> Observable<T> retry(Observable<T> observable) {
        // count is 1 on the first failure, so the error passes through after three
        // resubscriptions, four attempts in all. Other errors, such as parse failures, fail at
        // once.
        return observable.retry((count, error) ->
                count <= MAX_RETRY && (error instanceof IOException || error instanceof HttpException));
    }
}
