/* Replacement of the maker's HTTP library (not part of this project): why a request failed, with
 * the HTTP status (-1 when no answer came). */
package com.youdao.retrofitlib;

public class ResponseError {
    private final int code;
    private final String message;

    public ResponseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ResponseError{code=" + code + ", message=" + message + "}";
    }
}
