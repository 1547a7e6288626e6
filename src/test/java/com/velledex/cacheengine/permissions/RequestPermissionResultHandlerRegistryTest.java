package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;

import com.velledex.utilities.exceptions.NotFoundException;

import app.permissions.PermissionHandler;

import org.junit.Test;

/** A permission result reaches the handler registered for its request and permission, once. */
public class RequestPermissionResultHandlerRegistryTest {

    @Test
    public void resultGoesToItsHandlerOnce() throws Exception {
        RequestPermissionResultHandlerRegistry registry = RequestPermissionResultHandlerRegistry.INSTANCE;
        PermissionHandler phone = handler(Manifest.permission.READ_PHONE_STATE);
        PermissionHandler location = handler(Manifest.permission.ACCESS_FINE_LOCATION);
        registry.addHandler(7001, phone);
        registry.addHandler(7001, location);

        assertTrue(registry.handlerExists(Manifest.permission.ACCESS_FINE_LOCATION));
        assertSame(location, registry.getHandler(Manifest.permission.ACCESS_FINE_LOCATION, 7001));
        assertFalse(registry.handlerExists(Manifest.permission.ACCESS_FINE_LOCATION));
        try {
            registry.getHandler(Manifest.permission.ACCESS_FINE_LOCATION, 7001);
            fail("a handler answers one result only");
        } catch (NotFoundException expected) {
        }
        try {
            registry.getHandler(Manifest.permission.READ_PHONE_STATE, 7002);
            fail("another request id has no handler");
        } catch (NotFoundException expected) {
        }

        assertEquals(1, registry.removeHandlers(7001).size());
        assertNull(registry.removeHandlers(7001));
        assertFalse(registry.handlerExists(Manifest.permission.READ_PHONE_STATE));
    }

    private static PermissionHandler handler(String permission) {
        PermissionHandler handler = new PermissionHandler();
        handler.permission = permission;
        return handler;
    }
}
