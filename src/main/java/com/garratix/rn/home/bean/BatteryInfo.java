package com.garratix.rn.home.bean;

/**
 * A device's "batteryInfo". No caller reads its fields (battery level and status are read from
 * the battery endpoint and MQTT replies instead), so none are declared; Gson skips the object's
 * keys.
 */
class BatteryInfo {
}
