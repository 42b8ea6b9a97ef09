// Stand-in for the map SDK's initializer (the map/location/search SDK is not served by any
// registry here). The stand-in map needs no native engine to start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context c) {
    }
}
