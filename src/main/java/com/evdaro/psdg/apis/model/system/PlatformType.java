package com.evdaro.psdg.apis.model.system;

/**
 * Platform of a client registration.
 */
public enum PlatformType {
    ANDROID, IOS
}
