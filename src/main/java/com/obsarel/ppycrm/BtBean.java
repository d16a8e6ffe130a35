package com.obsarel.ppycrm;

/**
 * A listed Bluetooth device as sent to Flutter: name, MAC address as ip, and status.
 */
public class BtBean {
    public String name;
    public String ip;
    public String status;

    public BtBean(String name, String ip, String status) {
        this.name = name;
        this.ip = ip;
        this.status = status;
    }
}
