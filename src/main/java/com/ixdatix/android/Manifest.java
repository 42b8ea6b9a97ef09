/*
 * Holds the name string of the app's custom push-receive permission.
 */
package com.ixdatix.android;

public final class Manifest {

    public static final class permission {

        //推送广播通道
        public static final String MIPUSH_RECEIVE = "com.ixdatix.android.permission.MIPUSH_RECEIVE";
    }

}
