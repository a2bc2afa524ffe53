package com.google.wear;

/**
 * Stand-in for the Wear OS SDK system library that a real watch provides and Robolectric does not.
 * wear-remote-interactions reads only its version, on API 34 and later; this one reports a Wear OS
 * without the remote-activity availability API (version 4), so the library goes its plain way.
 * Test class path only.
 */
public final class Sdk {
    private Sdk() {}

    public static final class VERSION {
        private VERSION() {}

        /**
         * Fixed at 0, whereas a real watch reports its own level.
         */
        public static final int WEAR_SDK_INT = 0;
    }
}
