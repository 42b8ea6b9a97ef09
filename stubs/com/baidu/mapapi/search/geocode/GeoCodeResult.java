// Stand-in for the search SDK's GeoCodeResult (the SDK is not served here; the app asks for no
// forward geocoding).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
