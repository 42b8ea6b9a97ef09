// Stand-in for the map SDK's UiSettings (the SDK is not served here): the map's gesture and
// compass settings, kept.
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean zoom_gestures_enabled;
    private boolean compass_enabled;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom_gestures_enabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass_enabled = enabled;
    }
}
