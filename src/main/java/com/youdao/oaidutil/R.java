package com.youdao.oaidutil;

public final class R {
    private R() {
    }
}
