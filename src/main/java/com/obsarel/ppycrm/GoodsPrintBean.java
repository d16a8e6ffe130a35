package com.obsarel.ppycrm;

/**
 * One goods label. deviceName names the printer.
 */
public class GoodsPrintBean {
    public String part_name = "";
    public String quality_name = "";
    public String oe = "";
    public String part_id = "";
    public String check_count = "";
    public String unit = "";
    public String unit_count = "";
    public String unit_name = "";
    public String deviceName = "";
}
