// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi.expose.vo;

/**
 * Plain stand-in of the sign-in SDK's account: the token a sign-in got.
 */
public class URSAccount {
    private final String token;

    public URSAccount(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
