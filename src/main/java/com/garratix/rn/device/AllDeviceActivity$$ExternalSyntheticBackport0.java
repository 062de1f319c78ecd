/*
 * Declares an empty final class in the device package that has no fields, methods or behavior.
 */
package com.garratix.rn.device;

public final class AllDeviceActivity$$ExternalSyntheticBackport0 {}
