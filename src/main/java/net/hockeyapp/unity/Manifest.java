/*
 * Holds the same permission string as net.hockeyapp.android.Manifest, under this package.
 */
package net.hockeyapp.unity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.example.cargame.permission.C2D_MESSAGE";
    }
}
