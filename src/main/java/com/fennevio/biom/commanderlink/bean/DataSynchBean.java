/*
 * A CommandBean that also carries a remote id; construction keeps the base defaults such as
 * transaction id and Pending status.
 */
package com.fennevio.biom.commanderlink.bean;

public class DataSynchBean extends CommandBean {
    private String mRemoteId;

    public DataSynchBean() {
        super();
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        this.mRemoteId = remoteId;
    }


}
