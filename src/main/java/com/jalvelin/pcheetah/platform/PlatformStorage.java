package com.jalvelin.pcheetah.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Writes to Android's contacts store.
 */
public class PlatformStorage {
  /**
   * Sets the photo of every raw contact whose SOURCE_ID is the user id: its photo row is updated,
   * or inserted where it has none. Nothing is written where there is no contacts store.
   */
  public static void updateContactPhoto(Context context, long userId, byte[] data) {
    ContentResolver resolver = context.getContentResolver();
    Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
        RawContacts.SOURCE_ID + "=?", new String[] {String.valueOf(userId)}, null);
    if (c == null) {
      return;
    }
    try {
      while (c.moveToNext()) {
        long rawContactId = c.getLong(0);
        ContentValues values = new ContentValues();
        values.put(Photo.PHOTO, data);
        int updated = resolver.update(Data.CONTENT_URI, values,
            Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
            new String[] {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE});
        if (updated == 0) {
          values.put(Data.RAW_CONTACT_ID, rawContactId);
          values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
          resolver.insert(Data.CONTENT_URI, values);
        }
      }
    } finally {
      c.close();
    }
  }
}
