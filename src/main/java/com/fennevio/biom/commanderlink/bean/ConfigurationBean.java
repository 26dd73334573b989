/*
 * Mutable record for one configuration: id, name, type, target, passphrase, and effective and
 * expiry dates kept as strings. No method here checks or parses these values.
 */
package com.fennevio.biom.commanderlink.bean;

public class ConfigurationBean {
    /**
     * Defaults to -1 rather than 0 until setConfigId is called.
     */
    private long configId = -1;
    /**
     * Both dates are stored as given; nothing here parses them or checks that expiry follows
     * effect.
     */
    private String configEffectiveDate;
    private String configExpireDate;
    private String configTarget;
    private String configType;
    private String configPassphrase;
    private String configName;

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public void setConfigEffectiveDate(String configEffectiveDate) {
        this.configEffectiveDate = configEffectiveDate;
    }

    public String getConfigEffectiveDate() {
        return configEffectiveDate;
    }

    public void setConfigExpireDate(String configExpireDate) {
        this.configExpireDate = configExpireDate;
    }

    public String getConfigExpireDate() {
        return configExpireDate;
    }

    public String getConfigPassphrase() {
        return configPassphrase;
    }

    public void setConfigPassphrase(String configPassphrase) {
        this.configPassphrase = configPassphrase;
    }

    public String getConfigTarget() {
        return configTarget;
    }

    public void setConfigTarget(String configTarget) {
        this.configTarget = configTarget;
    }
}
