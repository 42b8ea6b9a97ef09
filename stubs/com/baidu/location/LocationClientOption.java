// Stand-in for the location SDK's LocationClientOption (the SDK is not served here): how often
// to report and what to report.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    LocationMode mode = LocationMode.Hight_Accuracy;
    boolean open_gps;
    String coor_type;
    String prod_name;
    boolean need_address;
    int scan_span;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setOpenGps(boolean open_gps) {
        this.open_gps = open_gps;
    }

    public void setCoorType(String coor_type) {
        this.coor_type = coor_type;
    }

    public void setProdName(String prod_name) {
        this.prod_name = prod_name;
    }

    public void setIsNeedAddress(boolean need_address) {
        this.need_address = need_address;
    }

    public void setScanSpan(int scan_span) {
        this.scan_span = scan_span;
    }
}
