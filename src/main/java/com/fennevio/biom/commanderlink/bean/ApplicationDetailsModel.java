/*
 * Read-only contract for an item exposing id, name and icon URI.
 */
package com.fennevio.biom.commanderlink.bean;

public interface ApplicationDetailsModel {
    public String getId();
    public String getName();
    public String getIconUri();
}
