package com.velledex.cacheengine.vpn;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Waits on the tunnel's file descriptor, so the packet loop in BaseVpnCacheService reads only when
 * a packet is there and checks its running flag in between.
 */
public final class VPNHelper {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VPNHelper.class.getSimpleName());

    /** How long one call waits for a packet. */
    private static final int POLL_TIMEOUT_MILLIS = 100;

    private VPNHelper() {
    }

    /**
     * @return the number of ready descriptors (1 when a packet can be read), 0 when the wait ran
     * out, -1 on an error
     */
    public static int isReadable(int fd) {
        // The descriptor stays owned by the tunnel's ParcelFileDescriptor: it is adopted only for
        // the poll and detached again without closing it.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
        try {
            StructPollfd pollFd = new StructPollfd();
            pollFd.fd = pfd.getFileDescriptor();
            pollFd.events = (short) OsConstants.POLLIN;
            return Os.poll(new StructPollfd[] {pollFd}, POLL_TIMEOUT_MILLIS);
        } catch (ErrnoException e) {
            LOGGER.warn("poll failed: " + e.getMessage());
            return -1;
        } finally {
            pfd.detachFd();
        }
    }
}
