/*
 * Holds a policy id and a flat map of string pairs copied from a JSON object. The map is created
 * lazily, so it stays null until at least one pair is stored. getPolicyContents(key) handles a
 * null map by returning null. getPoliciesAsJson walks the map directly, so it needs at least one
 * pair stored first. The constructor is package-private.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CredentialValiationPolicyItem {
    private String policyId;
    HashMap<String, String> policyContents;

    /**
     * An empty or null JSON object leaves the map null.
     */
    CredentialValiationPolicyItem(String policyId, JSONObject data) {
        this.policyId = policyId;
        if (data != null) {
            // Non-string values come back as text, for example 8 becomes "8". A pair that throws
            // is skipped and the loop goes on to the next key.
            for (int i = 0; i < data.length(); ++i) {
                try {
                    if (policyContents == null) {
                        policyContents = new HashMap<String, String>();
                    }
                    policyContents.put(data.names().getString(i), data.getString(data.names().getString(i)));
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public HashMap<String, String> getPolicyContents() {
        return policyContents;
    }

    public void setPolicyContents(HashMap<String, String> policyContents) {
        this.policyContents = policyContents;
    }

    /**
     * Creates the map on first use; a repeated key replaces its earlier value.
     */
    public void addPolicyContents(String key, String value) {
        if (policyContents == null) {
            policyContents = new HashMap<String, String>();
        }
        policyContents.put(key, value);

    }

    /**
     * Returns null both when no map exists and when the key is absent.
     */
    public String getPolicyContents(String key) {
        if (policyContents != null) {
            return policyContents.get(key);
        }
        return null;
    }

    /**
     * Copies each current pair into a fresh JSON object; key order follows the HashMap, not
     * insertion.
     */
    public String getPoliciesAsJson() {
        String variables = "";
        JSONObject policies = new JSONObject();
        for (Map.Entry<String, String> entry : policyContents.entrySet()) {
            try {
                policies.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        variables = policies.toString();
        return variables;
    }
}
