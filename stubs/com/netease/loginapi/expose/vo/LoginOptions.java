// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi.expose.vo;

/**
 * Plain stand-in of the sign-in SDK's login options: the kind of account that signs in.
 */
public class LoginOptions {
    public enum AccountType {
        MOBILE
    }

    /**
     * The account type is dropped; nothing here reads it.
     */
    public LoginOptions(AccountType accountType) {
    }
}
