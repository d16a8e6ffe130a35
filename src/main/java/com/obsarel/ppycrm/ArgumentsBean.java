package com.obsarel.ppycrm;

/**
 * Arguments of a channel call that carries a "type" (scan type, permission explanation).
 */
public class ArgumentsBean {
    public String type = "";
}
