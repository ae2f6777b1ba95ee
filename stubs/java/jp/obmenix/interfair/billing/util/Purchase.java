// Part of the billing stand-in (see IabHelper): one purchase; the stand-in never makes one.
package jp.obmenix.interfair.billing.util;

public class Purchase {
    private String developerPayload;

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
