package com.velledex.web.http;

/**
 * Something that sends HTTP requests; Flag holds the options a send takes, as bits of a mask.
 */
public interface HttpRequesterAPI {

    enum Flag {
        FORCE_ORIGIN,
        NO_AUTO_REDIRECT,
        REFRESH_SETTINGS;

        public static int createMask(Flag... flags) {
            int mask = 0;
            if (flags != null) {
                for (Flag flag : flags) {
                    mask |= 1 << flag.ordinal();
                }
            }
            return mask;
        }

        public boolean isFlagSet(int mask) {
            return (mask & (1 << ordinal())) != 0;
        }
    }
}
