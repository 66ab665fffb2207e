/* Replacement of the maker's HTTP library (not part of this project): a request's answer, given on
 * the main thread. */
package com.youdao.retrofitlib;

public interface MyCallback<T> {
    void onSuccess(T result);

    void onFail(ResponseError error, Throwable cause);
}
