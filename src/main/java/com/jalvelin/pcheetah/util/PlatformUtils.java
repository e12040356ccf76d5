package com.jalvelin.pcheetah.util;

import android.content.Context;
import android.os.Build;

public class PlatformUtils {
  /**
   * The contacts store that PlatformStorage writes to (ContactsContract) came with API level 5.
   */
  public static boolean platformStorageSupported(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
  }
}
