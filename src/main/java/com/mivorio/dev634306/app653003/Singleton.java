/*
 * Holds one shared Singleton, built when the nested Holder class is first loaded.
 */
package com.mivorio.dev634306.app653003;

public final class Singleton {
    static final class Holder {
        public static final Singleton INSTANCE = new Singleton((byte) 0);
    }

    private Singleton() {
    }

    /**
     * The byte argument is ignored.
     */
    Singleton(byte marker) {
        this();
    }
}
