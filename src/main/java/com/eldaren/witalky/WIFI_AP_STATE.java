/*
 * Five Wi-Fi access point states, from disabling through failed.
 */
package com.eldaren.witalky;

public enum WIFI_AP_STATE 
{
     WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
}
