/*
 * Holds the app's custom permission name as a constant for code that refers to it.
 */
package com.dalmeria.halooglasi;

public final class Manifest {
        public static final class permission {
                public static final String MAPS_RECEIVE="com.dalmeria.halooglasi.permission.MAPS_RECEIVE";
        }
}
