package com.melberex;

public final class R {
    private R() {
    }
}
