package com.fennevio.biom.commanderlink.bean;

/**
 * One launcher application: package name as id, label as name, and icon URI. Sorts by name.
 */
public class ApplicationEntity implements ApplicationModel, Comparable<ApplicationEntity> {
    public String id;
    public String name;
    public String iconUri;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUri() {
        return iconUri;
    }

    /**
     * Orders by name, case-sensitively, as String.compareTo does.
     */
    @Override
    public int compareTo(ApplicationEntity other) {
        return name.compareTo(other.name);
    }
}
