package com.obsarel.ppycrm;

/**
 * One position label: QR content, floor name and position name.
 */
public class PosiPrintBean {
    public String qr_code;
    public String floor_name;
    public String posi_name;
}
