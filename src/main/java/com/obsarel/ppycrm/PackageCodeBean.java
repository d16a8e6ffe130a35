package com.obsarel.ppycrm;

/**
 * One package label. Fields left unset stay null; deviceName names the printer.
 */
public class PackageCodeBean {
    public String qr_code;
    public String amount;
    public String logisticsName;
    public String name;
    public String phone;
    public String province;
    public String city;
    public String area;
    public String address;
    public String deviceName;
}
