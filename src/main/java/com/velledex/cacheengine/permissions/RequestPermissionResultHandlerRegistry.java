package com.velledex.cacheengine.permissions;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.permissions.PermissionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Process-wide map from request code to the handlers waiting for that request's result.
 */
public enum RequestPermissionResultHandlerRegistry {
    INSTANCE;
    private static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(RequestPermissionResultHandlerRegistry.class.getSimpleName());
    // The map could grow indefinitely if registered handlers are never removed
    private final ConcurrentHashMap<Integer, List<PermissionHandler>> handlers;

    {
        handlers = new ConcurrentHashMap<Integer, List<PermissionHandler>>();
    }

    /**
     * Adds new RequestPermissionResultHandler instance
     * @param requestId identifier that matches the request code
     * supplied to ActivityCompat.requestPermissions()
     * @param handler request permission callback handler
     */
    public void addHandler(int requestId, PermissionHandler handler) {
        // get-then-put is not atomic, and the lists are plain ArrayLists, so concurrent adds for
        // the same id can lose a handler.
        List<PermissionHandler> list = handlers.get(requestId);
        if (list == null) {
            list = new ArrayList<PermissionHandler>();
            handlers.put(requestId, list);
        }
        list.add(handler);
    }

    /**
     * @return all registered permission result handlers
     */
    public ConcurrentHashMap<Integer, List<PermissionHandler>> getAllHandlers() {
        return handlers;
    }

    /**
     * Get handler for requestCode (requestId), and the its corresponding permission.
     * This handler is used for invoking Permission Request callback onRequestPermissionsResult
     * In abstract level, its a Map of requestCode<--> Permission
     * @param perm permission
     * @param requestId perm reqid
     * @return handler. The handler is removed from the list.
     * @throws NotFoundException if no handler matches
     */
    public PermissionHandler getHandler(String perm, int requestId) throws NotFoundException {
        // Matching is case-sensitive here, unlike PermissionRequestActivity.findHandler.
        List<PermissionHandler> list = handlers.get(requestId);
        PermissionHandler handler = null;
        if (list != null) {
            for (PermissionHandler candidate : list) {
                if (candidate.permission.equals(perm)) {
                    handler = candidate;
                    break;
                }
            }
            if (handler != null) {
                // Only the first matching handler is removed; the list stays in the map even when
                // it becomes empty.
                list.remove(handler);
            }
        }
        if (handler == null) {
            throw new NotFoundException("No handler for id=" + requestId + " perm=" + perm);
        }
        return handler;
    }

    /**
     * Checks whether any registered handler handles the permission
     * @param perm permission
     * @return true if a handler for the permission exists
     */
    public boolean handlerExists(String perm) {
        // Looks across all request ids, so a handler left by any earlier request counts.
        for (List<PermissionHandler> list : handlers.values()) {
            for (PermissionHandler candidate : list) {
                if (candidate.permission.equals(perm)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the handlers for requestCode (requestId).
     * @return the removed handlers, or null if none were registered
     */
    public List<PermissionHandler> removeHandlers(int requestId) {
        // Returns the same list that was stored, so the caller owns it after removal.
        List<PermissionHandler> list = handlers.get(requestId);
        if (list != null) {
            LOGGER.warn("PERM: remove candidate found, id: {}", requestId);
            for (PermissionHandler handler : list) {
                LOGGER.warn("PERM: registry removing hander: {}", handler.permission);
            }
            handlers.remove(Integer.valueOf(requestId));
        }

        return list;
    }
}
