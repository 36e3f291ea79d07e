package com.lorvevio.storage;

public final class R {
    private R() {
    }
}
