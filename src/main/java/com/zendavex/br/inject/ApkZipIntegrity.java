/*
 * Checks the installed APK by comparing the CRC32 values stored in its zip directory for named
 * entries against fixed expected values. verify opens the APK at sourceDir and looks up each entry
 * whose expected value is non-zero. It fails on the first missing entry or mismatch, and any error
 * also gives false. entryNames hands out a copy of the entry names it checks.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class ApkZipIntegrity {

  private ApkZipIntegrity() {
  }

  private static final String[] NAMES = new String[] { "classes.dex", "classes2.dex", "assets/futebol_tve.html" };

  // Expected CRC32 per entry of NAMES; 0 skips the entry
  private static final long[] EXPECTED = new long[] { 1750800675L, 677223387L, 1348125815L };

  public static boolean verify(Context ctx) {
    if (ctx == null) {
      return false;
    }
    try {
      int i = 0;
      boolean anyTarget = false;
      // If every expected value is 0 there is nothing to check, and verify returns true without
      // opening the APK.
      while (i < EXPECTED.length) {
        if (EXPECTED[i] != 0L) {
          anyTarget = true;
          break;
        }
        i++;
      }
      if (!anyTarget) {
        return true;
      }
      try {
        ApplicationInfo ai = ctx.getApplicationInfo();
        if (ai == null || ai.sourceDir == null) {
          return false;
        }
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(ai.sourceDir);
        try {
          boolean allOk = true;
          i = 0;
          while (i < NAMES.length) {
            if (EXPECTED[i] != 0L) {
              java.util.zip.ZipEntry entry = zf.getEntry(NAMES[i]);
              if (entry == null) {
                allOk = false;
                break;
              }
              // Both sides are masked to the low 32 bits so unsigned CRC values are compared. An
              // unknown CRC, which getCrc reports as -1, masks to 4294967295 and is compared like
              // any other value.
              long lcrc = entry.getCrc() & 0xFFFFFFFFL;
              long exp = EXPECTED[i] & 0xFFFFFFFFL;
              if (lcrc != exp) {
                allOk = false;
                break;
              }
            }
            i++;
          }
          return allOk;
        } finally {
          // Closed in finally so the zip file is released on every return path, including the
          // early mismatch breaks.
          zf.close();
        }
      } catch (Throwable z) {
        return false;
      }
    } catch (Throwable t) {
      return false;
    }
  }

  public static String[] entryNames() {
    // Returns a clone so callers cannot alter the array that verify reads.
    return NAMES.clone();
  }
}
