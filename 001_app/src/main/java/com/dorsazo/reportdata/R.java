package com.dorsazo.reportdata;

public final class R {
    private R() {
    }
}
