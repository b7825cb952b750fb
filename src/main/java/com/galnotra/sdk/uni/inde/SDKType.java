/*
 * Channel kinds a proxy can name through getType; the Mi in-app channel is the only one.
 */
package com.galnotra.sdk.uni.inde;

public enum SDKType {
    TYPE_MI_INAPP
}
