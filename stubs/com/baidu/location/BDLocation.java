// Stand-in for the location SDK's BDLocation (the SDK is not served here): a position and, when
// it could be found, its address; the address parts are null when it could not.
package com.baidu.location;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private String province;
    private String city;
    private String district;
    private String address;

    BDLocation(double latitude, double longitude, ReverseGeoCodeResult result) {
        this.latitude = latitude;
        this.longitude = longitude;
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            province = result.getAddressDetail().province;
            city = result.getAddressDetail().city;
            district = result.getAddressDetail().district;
            address = result.getAddress();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return address;
    }
}
