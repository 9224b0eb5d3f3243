/*
 * Defines three fixed colour schemes, each pairing a style resource, a crow drawable, a light flag
 * and nine ARGB colours, and picks one from a stored theme id, falling back to the system night
 * mode.
 */
package com.calrolia.crowwing;

import android.content.res.Configuration;

enum BrowserTheme {
    /**
     * Arguments follow the constructor order: style, crow, light, then background, surface,
     * divider, outline, text, muted, accent, accentSurface and warning.
     */
    LIGHT(R.style.CrowWingLight, R.drawable.crowwing_calm_crow, true, 0xfff4f7fc, 0xffffffff, 0xffdbe3f1, 0xff7a8da9, 0xff17283e, 0xff4d627c, 0xff2450a9, 0xffe3edff, 0xff9a3412),
    DARK(R.style.CrowWingNight, R.drawable.crowwing_calm_crow, false, 0xff101827, 0xff192539, 0xff2b3b54, 0xff7e8fa8, 0xfff2f6fe, 0xffbccce2, 0xffa6c4ff, 0xff263d63, 0xffffbea1),
    CLASSIC(R.style.CrowWing, R.drawable.crowwing_red_hero, false, 0xff0b0b0d, 0xff171518, 0xff332b30, 0xff82747b, 0xfff7f5f5, 0xffc0b7bc, 0xffff666a, 0xff31191e, 0xffffa9a3);

    final int style, crow, background, surface, divider, outline, text, muted, accent, accentSurface, warning;
    final boolean light;

    BrowserTheme(int style, int crow, boolean light, int background, int surface,
                 int divider, int outline, int text, int muted, int accent, int accentSurface, int warning) {
        this.style = style;
        this.crow = crow;
        this.light = light;
        this.background = background;
        this.surface = surface;
        this.divider = divider;
        this.outline = outline;
        this.text = text;
        this.muted = muted;
        this.accent = accent;
        this.accentSurface = accentSurface;
        this.warning = warning;
    }

    static BrowserTheme resolve(String id, Configuration configuration) {
        switch (id) {
            case "light": return LIGHT;
            case "dark": return DARK;
            case "classic": return CLASSIC;
            // Any id other than the three names follows the configuration: night mode yes gives
            // DARK, and anything else gives LIGHT.
            default:
                return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                        ? DARK : LIGHT;
        }
    }
}
