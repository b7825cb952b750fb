// Stand-in for Adjust's IMEI plug-in, which is not served: reading the IMEI is left off.
package com.adjust.sdk.imei;

public class AdjustImei {
    public static void readImei() {
    }
}
