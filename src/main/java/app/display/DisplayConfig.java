package app.display;

import android.content.res.Configuration;

public abstract class DisplayConfig {

    /**
     * Sets the display density DPI on the given configuration.
     *
     * @param config The configuration to adjust.
     * @param densityDpi The display density, in DPI.
     */
    public static void setDensityDpi(final Configuration config, final int densityDpi) {
        // Only this field changes; the caller applies the configuration where it is needed.
        config.densityDpi = densityDpi;
    }
}
