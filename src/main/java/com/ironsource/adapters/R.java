package com.ironsource.adapters;

public final class R {
    private R() {
    }//intentional private constructor
}
