package com.lorvevio;

public final class R {

    private R() {
    }

}
