/*
 * Receives the consent dialog's choice, which showCommonProtocolDialog passes as the String
 * "agree" or "disagree".
 */
package com.galnotra.sdk.uni.inde.common;

public interface IProtocolDialogResultListener {
    void onDataResult(Object result);
}
