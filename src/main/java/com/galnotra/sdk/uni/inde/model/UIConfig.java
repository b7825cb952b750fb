/*
 * Empty options holder passed to startPay and exit; it carries no fields.
 */
package com.galnotra.sdk.uni.inde.model;

public class UIConfig {
}
