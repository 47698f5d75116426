/*
 * Holds the custom maps-receive permission name as a compile-time string constant.
 */
package com.syvinia.craiinforma;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.syvinia.craiinforma.permission.MAPS_RECEIVE";
    }
}
