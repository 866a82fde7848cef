/*
 * Exposes one permission name as a compile-time constant, reachable as
 * Manifest.permission.C2D_MESSAGE.
 */
package net.hockeyapp.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.example.cargame.permission.C2D_MESSAGE";
    }
}
