package com.fennevio.biom.commanderlink.bean;

/**
 * Application name and version. Both stay null until set.
 */
public class AppInfoBean {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
