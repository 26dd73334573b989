/*
 * Mutable record of one user row, filled field by field through its setters and read back through
 * matching getters, with no checks on any value.
 */
package com.fennevio.biom.commanderlink.bean;

/**
 * One device user as stored in the user table. Strings stay null and numbers 0 until set.
 * isActive is 1 for an active user and 0 for a locked one; the LDAP validation time is in
 * seconds.
 */
public class DeviceUserBean {
    /**
     * The user id is a long, as CentralDataEngine.getUserIdFromLogonInfo and getUserCredential
     * use, while the two reference ids below are int.
     */
    private long id;
    private String userName;
    private String fullname;
    private String description;
    private String typeUser;
    /**
     * Stored as an int flag, not a boolean: test it against 1, since 0 marks a locked user.
     */
    private int isActive;
    private String lockMsg;
    private int userCredRefId;
    /**
     * An int, the type that CentralDataEngine.getGroupPolicy takes.
     */
    private int groupPolicyRefId;
    private long datetimeLDAPValidation;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypeUser() {
        return typeUser;
    }

    public void setTypeUser(String typeUser) {
        this.typeUser = typeUser;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getLockMsg() {
        return lockMsg;
    }

    public void setLockMsg(String lockMsg) {
        this.lockMsg = lockMsg;
    }

    public int getUserCredRefId() {
        return userCredRefId;
    }

    public void setUserCredRefId(int userCredRefId) {
        this.userCredRefId = userCredRefId;
    }

    /**
     * These accessor names have a lowercase g after get and set; callers must use them as spelled.
     */
    public int getgroupPolicyRefId() {
        return groupPolicyRefId;
    }

    public void setgroupPolicyRefId(int groupPolicyRefId) {
        this.groupPolicyRefId = groupPolicyRefId;
    }

    public long getDatetimeLDAPValidation() {
        return datetimeLDAPValidation;
    }

    public void setDatetimeLDAPValidation(long datetimeLDAPValidation) {
        this.datetimeLDAPValidation = datetimeLDAPValidation;
    }
}
