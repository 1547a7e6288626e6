package com.evdaro.psdg.apis.model.push;

/**
 * How a pushed event is delivered; SC is the default of MessageEvent.
 */
public enum EventNotificationType {
    SC
}
