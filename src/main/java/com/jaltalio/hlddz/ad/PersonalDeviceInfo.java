/*
 * Caches one device string, empty until set, and flags when a value has been stored.
 */
package com.jaltalio.hlddz.ad;

public class PersonalDeviceInfo {
    private String strValue = "";
    public boolean isTryGetBefore = false;

    public void setStrValue(String strValue) {
        this.strValue = strValue;
        this.isTryGetBefore = true;
    }

    public String getStrValue() {
        return strValue;
    }
}
