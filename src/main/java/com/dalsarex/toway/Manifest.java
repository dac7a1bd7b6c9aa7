package com.dalsarex.toway;

/**
 * Permission name constants under this app's package, one for receiving push messages and one for
 * maps.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive messages.
         */
        public static final String C2D_MESSAGE = "com.dalsarex.toway.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalsarex.toway.permission.MAPS_RECEIVE";
    }
}
