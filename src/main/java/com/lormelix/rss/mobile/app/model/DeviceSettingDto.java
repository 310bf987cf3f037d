/*
 * Holds the settings a device is told to use: the size and type of the device key, a hash
 * algorithm name, an ssa_template string and two flags saying whether biometrics and a secure
 * element are required. Every value is set and read through a plain accessor with no range or
 * format checks.
 */
package com.lormelix.rss.mobile.app.model;

public class DeviceSettingDto {
    /**
     * Defaults to 0 when never set. No positive-size rule is enforced here.
     */
    int device_key_size;
    String device_key_type;
    String hash_algorithm;
    String ssa_template;
    /**
     * Both flags default to false, so an object whose flags are never set asks for neither
     * biometrics nor a secure element.
     */
    boolean biometric_required;
    boolean secure_element_required;

    public int getDevice_key_size() {
        return device_key_size;
    }

    public String getDevice_key_type() {
        return device_key_type;
    }

    public String getHash_algorithm() {
        return hash_algorithm;
    }

    public String getSsa_template() {
        return ssa_template;
    }

    /**
     * Boolean getters use the is prefix, while the other getters use get.
     */
    public boolean isBiometric_required() {
        return biometric_required;
    }

    public boolean isSecure_element_required() {
        return secure_element_required;
    }

    public void setBiometric_required(boolean biometric_required) {
        this.biometric_required = biometric_required;
    }

    public void setDevice_key_size(int device_key_size) {
        this.device_key_size = device_key_size;
    }

    public void setDevice_key_type(String device_key_type) {
        this.device_key_type = device_key_type;
    }

    public void setHash_algorithm(String hash_algorithm) {
        this.hash_algorithm = hash_algorithm;
    }

    public void setSecure_element_required(boolean secure_element_required) {
        this.secure_element_required = secure_element_required;
    }

    public void setSsa_template(String ssa_template) {
        this.ssa_template = ssa_template;
    }
}
