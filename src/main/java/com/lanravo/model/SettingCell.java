/*
 * A read-only name and value pair; both stay null unless deserialization fills them.
 */
package com.lanravo.model;

/**
 * One game setting (name and value) as the server sends it.
 */
public class SettingCell {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
