/*
 * Immutable pair of a name and a value, both set once in the constructor, with no setters.
 */
package com.welnerio.cl.yj.model;

/** 名称与值 */
public class KeyValuePair {

    private String name;
    private String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
