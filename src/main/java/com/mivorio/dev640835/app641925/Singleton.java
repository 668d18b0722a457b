/*
 * Holds one lazily created instance in a nested holder; the private constructor prevents any
 * others.
 */
package com.mivorio.dev640835.app641925;

public final class Singleton {
    private Singleton() {
    }

    static final class SingletonHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
