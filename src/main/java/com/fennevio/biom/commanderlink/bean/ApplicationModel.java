/*
 * Declares id, name and icon URI getters, the same three as ApplicationDetailsModel.
 */
package com.fennevio.biom.commanderlink.bean;

public interface ApplicationModel {
    public String getId();
    public String getName();
    public String getIconUri();
}
