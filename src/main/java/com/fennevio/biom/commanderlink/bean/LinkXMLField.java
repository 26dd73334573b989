package com.fennevio.biom.commanderlink.bean;

/**
 * XML leaf node: the element name as id and its text as value. The value stays null until set.
 */
public class LinkXMLField extends LinkXMLBase implements LinkXMLCommon {

    String id;
    String value;

    public LinkXMLField(String id) {
        this.id = id;
    }

    public String getObjectType() {
        return "LinkXMLField";
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
