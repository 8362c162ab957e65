/*
 * Declares an empty final class in this package with no members.
 */
package com.prisatro.sunmibridge.bridge.service;

public final /* synthetic */ class SunmiHardwareBridgeSunmi$2$$ExternalSyntheticBackportWithForwarding0 {
}
