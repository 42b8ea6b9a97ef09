// Stand-in for the map SDK's UiSettings (the SDK is not served here): the placeholder map has
// no gestures or compass to set.
package com.baidu.mapapi.map;

public class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
