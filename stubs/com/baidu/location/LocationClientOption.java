// Stand-in for the location SDK's LocationClientOption (the SDK is not served here): how often
// to report. The stand-in always reports Android's own fix, with its address, in one coordinate
// system, so the other options change nothing.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    int scan_span;

    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGps(boolean open_gps) {
    }

    public void setCoorType(String coor_type) {
    }

    public void setProdName(String prod_name) {
    }

    public void setIsNeedAddress(boolean need_address) {
    }

    public void setScanSpan(int scan_span) {
        this.scan_span = scan_span;
    }
}
