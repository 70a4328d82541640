/*
 * The nested holder creates the single instance on first access, and the private constructor
 * blocks any other instances.
 */
package com.AlteZo;

public final class Singleton {
    private Singleton() {
        // private constructor
    }

    static final class SingletonHolder {
        public static final Singleton instance = new Singleton();
    }
}
