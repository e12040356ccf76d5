package com.jalvelin.pcheetah.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the one database that FriendsProvider serves. Its tables come from
 * FriendsProvider.getTableNames() and getTableSQLs(), which pair by index.
 */
public class FacebookDatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "pcheetah.db";
  private static final int DATABASE_VERSION = 1;

  private static FacebookDatabaseHelper sHelper;

  private FacebookDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Hands out the one helper that every caller shares.
   */
  public static synchronized FacebookDatabaseHelper getDatabaseHelper(Context context) {
    if (sHelper == null) {
      sHelper = new FacebookDatabaseHelper(context.getApplicationContext());
    }
    return sHelper;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    for (String sql : FriendsProvider.getTableSQLs()) {
      db.execSQL(sql);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    String[] tables = FriendsProvider.getTableNames();
    String[] sqls = FriendsProvider.getTableSQLs();
    for (int i = 0; i < tables.length; i++) {
      db.execSQL("DROP TABLE IF EXISTS " + tables[i]);
      db.execSQL(sqls[i]);
    }
  }
}
