package com.velledex.manager.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Device GUID: the console's device id is the MD5 of the device id, else of the
 * line number, and says which one it came from; with neither it is random.
 */
public class DeviceGuidTest {

    @Test
    public void guidComesFromTheDeviceIdThenTheLineNumber() {
        DeviceGuid fromDevice = DeviceGuid.fromIdentifiers("abc", "5551234");
        assertEquals(DeviceGuid.DeviceGuidType.DEVICE_ID, fromDevice.type);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", fromDevice.value);

        DeviceGuid fromLine = DeviceGuid.fromIdentifiers("NULL", "5551234");
        assertEquals(DeviceGuid.DeviceGuidType.MDN, fromLine.type);
        assertEquals(fromLine.value, DeviceGuid.fromIdentifiers("", "5551234").value);
        assertEquals(32, fromLine.value.length());

        DeviceGuid none = DeviceGuid.fromIdentifiers(null, null);
        assertEquals(DeviceGuid.DeviceGuidType.NONE, none.type);
        assertNotEquals(fromLine.value, none.value);
    }
}
