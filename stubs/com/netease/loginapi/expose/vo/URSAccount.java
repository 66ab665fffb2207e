// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi.expose.vo;

/**
 * Plain stand-in of the sign-in SDK's account: who signed in and the token it got.
 */
public class URSAccount {
    private final String account;
    private final String token;

    public URSAccount(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
