/*
 * Most of these static helpers pass their arguments straight to one constructor, getter or setter
 * on an Android framework or library object and return that call's result; none keeps state, so
 * calls may come in any order.
 */
package androidx.tracing;

import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

  // Intentionally empty.
  public static void m$1() {}

  // Intentionally empty.
  public static void m_2() {}

  /**
   * Builds a codec performance point from a frame width, height and frame rate, such as 1920, 1080
   * and 30.
   */
  public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(
      int width, int height, int frameRate) {
    return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
  }

  public static void m(BottomAppBar bar, int color) {
    bar.setOutlineAmbientShadowColor(color);
  }

  /**
   * Sets the spot shadow color, while the overload above sets the ambient one.
   */
  public static void m$1(BottomAppBar bar, int color) {
    bar.setOutlineSpotShadowColor(color);
  }

  public static Drawable m(AppBarLayout layout) {
    return layout.getForeground();
  }

  public static SurfaceControl.Transaction m() {
    return new SurfaceControl.Transaction();
  }

  /**
   * The raw list is passed through as given.
   */
  public static void m(DefaultTimeBar bar, List rects) {
    bar.setSystemGestureExclusionRects(rects);
  }

  public static SurfaceSyncGroup m(String name) {
    return new SurfaceSyncGroup(name);
  }

  public static void m(AppBarLayout layout, boolean isCluster) {
    layout.setKeyboardNavigationCluster(isCluster);
  }
}
