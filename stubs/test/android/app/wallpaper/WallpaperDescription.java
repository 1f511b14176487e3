// Host shim: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class in its method
// signatures, which fails on the SDK 35 framework jar; an empty class lets that shadow load.
package android.app.wallpaper;

public final class WallpaperDescription {
}
