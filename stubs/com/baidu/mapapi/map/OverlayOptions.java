// Stand-in for the map SDK's OverlayOptions (the SDK is not served here): what is added to a map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
