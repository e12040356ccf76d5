/*
 * Exposes a local SQLite store of friends, their contact details and friend-search results to
 * other components through content URIs. Each URI is matched by URL_MATCHER to an integer code,
 * and query, insert, bulkInsert, update and delete switch on that code to pick a table and, for
 * the /# and /uid/# routes, a row filter built from the path. Reads go through SQLiteQueryBuilder
 * with a per-table projection map; writes use the writable database from the shared helper and
 * then notify observers of the URI. updateImage writes a friend's photo back through the provider,
 * and getTableNames with getTableSQLs supply the schema as index-aligned arrays.
 */
package com.jalvelin.pcheetah.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jalvelin.pcheetah.binding.UserImage;
import com.jalvelin.pcheetah.platform.PlatformStorage;
import com.jalvelin.pcheetah.util.FileUtils;
import com.jalvelin.pcheetah.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state beyond the database helper set in onCreate; every route, table name, schema
 * string and projection map is static and fixed once the class loads.
 */
public class FriendsProvider extends ContentProvider {
  /**
   * Every content URI below and every URL_MATCHER pattern is built from this string, so changing
   * it changes all of them at once.
   */
  private static final String AUTHORITY = "com.jalvelin.pcheetah.provider.FriendsProvider";
  private static final String BASE_CONTENT_URI = "content://" + AUTHORITY + "/";
    
  public static final Uri FRIENDS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "friends");
  /**
   * Callers append a numeric user id, as in friends/uid/42; that id is path segment 2 and filters
   * on the user_id column, not on the row _ID.
   */
  public static final Uri FRIEND_UID_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "friends/uid");
  /**
   * Callers append the search text as one extra path segment, which query matches anywhere inside
   * the display name.
   */
  public static final Uri FRIENDS_SEARCH_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "friends/search");
  public static final Uri FRIENDS_BIRTHDAY_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "friends/birthdays");

  public static final Uri CONTACT_INFO_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "info_contacts");
  public static final Uri CONTACT_INFO_UID_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "info_contacts/uid");

  public static final Uri DEFAULT_USER_IMAGE_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "default_user_images");

  public static final Uri SEARCH_RESULTS_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "search_results");
  public static final Uri SEARCH_RESULT_UID_CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "search_results/uid");

  
  /**
   * Match codes returned by URL_MATCHER; a new route needs a constant here, a pattern in the
   * static block and a case in each method that should accept it.
   */
  private static final int FRIENDS = 1;
  private static final int FRIEND_ID = 2;
  private static final int FRIEND_UID = 3;
  private static final int FRIEND_SEARCH = 4;
  private static final int FRIEND_BIRTHDAYS = 5;

  private static final int CONTACT_INFOS = 10;
  private static final int CONTACT_INFO_ID = 11;
  private static final int CONTACT_INFO_UID= 12;

  private static final int SEARCH_RESULTS = 31;
  private static final int SEARCH_RESULT_ID = 32;
  private static final int SEARCH_RESULT_UID= 33;

  private static final UriMatcher URL_MATCHER;
  
  /**
   * Set once in onCreate and shared by every operation; each call asks it for a readable or
   * writable database instead of keeping one.
   */
  private FacebookDatabaseHelper mDbHelper;

  private static final String FRIENDS_TABLE = "friends";
  private static final String CONTACT_INFO_TABLE = "info_contacts";
  private static final String DEFAULT_USER_IMAGE_TABLE = "default_user_images";
  private static final String SEARCH_RESULTS_TABLE = "search_results";

  /**
   * The birthday is kept as three integers; query treats -1 in month or day as no known birthday
   * and month 2 as February, and the image bytes sit in user_image.
   */
  private static final String SQL_FRIENDS =
    "CREATE TABLE " + FRIENDS_TABLE + " (" + 
    FriendColumns._ID + " INTEGER PRIMARY KEY," +
    FriendColumns.USER_ID + " INT," +
    FriendColumns.USER_FIRST_NAME + " TEXT," +
    FriendColumns.USER_LAST_NAME + " TEXT," +
    FriendColumns.USER_DISPLAY_NAME + " TEXT," +
    FriendColumns.USER_IMAGE_URL + " TEXT," +
    FriendColumns.USER_IMAGE + " BLOB," +
    FriendColumns.BIRTHDAY_MONTH + " INT," +
    FriendColumns.BIRTHDAY_DAY + " INT," +
    FriendColumns.BIRTHDAY_YEAR + " INT," +
    FriendColumns.HASH + " TEXT" + 
    ");";

  private static final String SQL_CONTACT_INFO =
    "CREATE TABLE " + CONTACT_INFO_TABLE + " (" + 
    ContactInfoColumns._ID + " INTEGER PRIMARY KEY," +
    ContactInfoColumns.USER_ID + " INT," +
    ContactInfoColumns.CELL + " TEXT," +
    ContactInfoColumns.OTHER_PHONE + " TEXT," +
    ContactInfoColumns.EMAIL + " TEXT" +
    ");";

  private static final String SQL_DEFAULT_USER_IMAGE =
    "CREATE TABLE " + DEFAULT_USER_IMAGE_TABLE + " (" + 
    DefaultUserImagesColumns._ID + " INTEGER PRIMARY KEY," +
    DefaultUserImagesColumns.USER_IMAGE + " BLOB" +
    ");";


  /**
   * Carries the same user columns as friends but no image, birthday or hash.
   */
  private static final String SQL_SEARCH_RESULTS =
    "CREATE TABLE " + SEARCH_RESULTS_TABLE + " (" + 
    SearchResultColumns._ID + " INTEGER PRIMARY KEY," +
    SearchResultColumns.USER_ID + " INT," +
    SearchResultColumns.USER_FIRST_NAME + " TEXT," +
    SearchResultColumns.USER_LAST_NAME + " TEXT," +
    SearchResultColumns.USER_DISPLAY_NAME + " TEXT," +
    SearchResultColumns.USER_IMAGE_URL + " TEXT" +
    ");";
  
  /**
   * Each map lists the only column names a caller may request for its table; SQLiteQueryBuilder
   * rejects other names and, when projection is null, selects every value in the map.
   */
  private static final HashMap<String, String> FRIENDS_PROJECTION_MAP;
  private static final HashMap<String, String> CONTACT_INFO_PROJECTION_MAP;
  private static final HashMap<String, String> DEFAULT_USER_IMAGE_PROJECTION_MAP;
  private static final HashMap<String, String> SEARCH_RESULTS_PROJECTION_MAP;
  
  /**
   * Left non-final so BirthdayColumns can extend it; these constants name friends-only columns on
   * top of the shared user ones.
   */
  public static class FriendColumns extends UserColumns {
    public static final String USER_IMAGE = "user_image";
    public static final String BIRTHDAY_MONTH = "birthday_month";
    public static final String BIRTHDAY_DAY = "birthday_day";
    public static final String BIRTHDAY_YEAR = "birthday_year";    
    public static final String HASH = "hash";
  }

  /**
   * normalized_birthday_day is not stored in any table; it exists only in the projection map that
   * the birthdays query builds.
   */
  public static final class BirthdayColumns extends FriendColumns {
    public static final String NORMALIZED_BIRTHDAY_DAY = "normalized_birthday_day";
  }

  public static final class ContactInfoColumns implements BaseColumns {
    public static final String USER_ID = "user_id";
    public static final String CELL = "cell";
    public static final String OTHER_PHONE = "other";
    public static final String EMAIL = "email";

    /**
     * Contact rows come back highest user id first unless the caller gives an order.
     */
    public static final String DEFAULT_SORT_ORDER = USER_ID + " DESC";
  }

  public static final class DefaultUserImagesColumns implements BaseColumns {
    public static final String USER_IMAGE = "user_image";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
  }
  
  public static final class SearchResultColumns  extends UserColumns {

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
  }
  
  /**
   * Shared by friends and search results, so the five user column names and the display-name sort
   * are identical for both tables.
   */
  public static class UserColumns implements BaseColumns {
    public static final String USER_ID = "user_id";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_DISPLAY_NAME = "display_name";
    public static final String USER_IMAGE_URL = "user_image_url";

    public static final String DEFAULT_SORT_ORDER = USER_DISPLAY_NAME + " ASC";
  }

  static {
    // With NO_MATCH, match returns -1 for any unregistered URI, which each switch sends to its
    // default case and an IllegalArgumentException.
    URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
    URL_MATCHER.addURI(AUTHORITY, "friends", FRIENDS);
    // The # wildcard matches only digits, so friends/abc matches nothing; friends/uid/# has three
    // segments and cannot collide with friends/#.
    URL_MATCHER.addURI(AUTHORITY, "friends/#", FRIEND_ID);
    URL_MATCHER.addURI(AUTHORITY, "friends/uid/#", FRIEND_UID);
    // The * wildcard matches any single segment of text, which query reads back as the search
    // string.
    URL_MATCHER.addURI(AUTHORITY, "friends/search/*", FRIEND_SEARCH);
    URL_MATCHER.addURI(AUTHORITY, "friends/birthdays", FRIEND_BIRTHDAYS);

    URL_MATCHER.addURI(AUTHORITY, "info_contacts", CONTACT_INFOS);
    URL_MATCHER.addURI(AUTHORITY, "info_contacts/#", CONTACT_INFO_ID);
    URL_MATCHER.addURI(AUTHORITY, "info_contacts/uid/#", CONTACT_INFO_UID);

    URL_MATCHER.addURI(AUTHORITY, "search_results", SEARCH_RESULTS);
    URL_MATCHER.addURI(AUTHORITY, "search_results/#", SEARCH_RESULT_ID);
    URL_MATCHER.addURI(AUTHORITY, "search_results/uid/#", SEARCH_RESULT_UID);

    // Identity maps: each allowed name maps to itself, so callers see the stored column names
    // unchanged.
    FRIENDS_PROJECTION_MAP = new HashMap<String, String>();
    FRIENDS_PROJECTION_MAP.put(FriendColumns._ID, FriendColumns._ID);
	FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_ID, FriendColumns.USER_ID);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_FIRST_NAME, FriendColumns.USER_FIRST_NAME);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_LAST_NAME, FriendColumns.USER_LAST_NAME);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_DISPLAY_NAME, FriendColumns.USER_DISPLAY_NAME);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_IMAGE_URL, FriendColumns.USER_IMAGE_URL);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.USER_IMAGE, FriendColumns.USER_IMAGE);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.BIRTHDAY_MONTH, FriendColumns.BIRTHDAY_MONTH);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.BIRTHDAY_DAY, FriendColumns.BIRTHDAY_DAY);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.BIRTHDAY_YEAR, FriendColumns.BIRTHDAY_YEAR);
    FRIENDS_PROJECTION_MAP.put(FriendColumns.HASH, FriendColumns.HASH);

    CONTACT_INFO_PROJECTION_MAP = new HashMap<String, String>();
    CONTACT_INFO_PROJECTION_MAP.put(ContactInfoColumns._ID, ContactInfoColumns._ID);
	CONTACT_INFO_PROJECTION_MAP.put(ContactInfoColumns.USER_ID, ContactInfoColumns.USER_ID);
    CONTACT_INFO_PROJECTION_MAP.put(ContactInfoColumns.CELL, ContactInfoColumns.CELL);
    CONTACT_INFO_PROJECTION_MAP.put(ContactInfoColumns.OTHER_PHONE, ContactInfoColumns.OTHER_PHONE);
    CONTACT_INFO_PROJECTION_MAP.put(ContactInfoColumns.EMAIL, ContactInfoColumns.EMAIL);

    DEFAULT_USER_IMAGE_PROJECTION_MAP = new HashMap<String, String>();
    DEFAULT_USER_IMAGE_PROJECTION_MAP.put(DefaultUserImagesColumns._ID, DefaultUserImagesColumns._ID);
	DEFAULT_USER_IMAGE_PROJECTION_MAP.put(DefaultUserImagesColumns.USER_IMAGE, DefaultUserImagesColumns.USER_IMAGE);

    SEARCH_RESULTS_PROJECTION_MAP = new HashMap<String, String>();
    SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns._ID, SearchResultColumns._ID);
	SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns.USER_ID, SearchResultColumns.USER_ID);
    SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns.USER_FIRST_NAME, SearchResultColumns.USER_FIRST_NAME);
    SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns.USER_LAST_NAME, SearchResultColumns.USER_LAST_NAME);
    SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns.USER_DISPLAY_NAME, SearchResultColumns.USER_DISPLAY_NAME);
    SEARCH_RESULTS_PROJECTION_MAP.put(SearchResultColumns.USER_IMAGE_URL, SearchResultColumns.USER_IMAGE_URL);
  }	
	
  /**
   * Returns false only when the helper yields no readable database, which tells the platform the
   * provider failed to start.
   */
  public boolean onCreate()
  {
    mDbHelper = FacebookDatabaseHelper.getDatabaseHelper(getContext());
    return mDbHelper.getReadableDatabase() != null;
  }

  /**
   * Builds the SELECT from the matched route: table, optional row filter, projection map, default
   * order and, for search, a row limit; the caller's selection is ANDed with any filter appended
   * here.
   */
  public Cursor query(Uri url, String[] projection, String selection,
		  String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String defaultSortOrder = null;
	String limit = null;
	
    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
      qb.setTables(FRIENDS_TABLE);
	  qb.setProjectionMap(FRIENDS_PROJECTION_MAP);
      defaultSortOrder = FriendColumns.DEFAULT_SORT_ORDER;
      break;
      
    case FRIEND_ID:
      qb.setTables(FRIENDS_TABLE);
      // For friends/7 the segments are [friends, 7], so index 1 is the row id and the filter
      // becomes _id=7.
      qb.appendWhere(FriendColumns._ID + "=" + url.getPathSegments().get(1));
	  qb.setProjectionMap(FRIENDS_PROJECTION_MAP);
      defaultSortOrder = FriendColumns.DEFAULT_SORT_ORDER;
      break;
      
    case FRIEND_UID:
      qb.setTables(FRIENDS_TABLE);
      // For friends/uid/42 index 2 holds 42, giving user_id=42; user_id has no unique constraint,
      // so more than one row can match.
      qb.appendWhere(FriendColumns.USER_ID + "=" + url.getPathSegments().get(2));
	  qb.setProjectionMap(FRIENDS_PROJECTION_MAP);
      defaultSortOrder = FriendColumns.DEFAULT_SORT_ORDER;
      break;
      
    case FRIEND_BIRTHDAYS:
		// Copied so the static map never gains the birthday column; the copy receives a computed
		// normalized_birthday_day for this query only.
		Map<String, String> birthdayProjectionMap = new HashMap<String, String>(FRIENDS_PROJECTION_MAP);
		GregorianCalendar c = new GregorianCalendar();
		boolean do_fixup = false;
		// Calendar.MONTH is zero-based, so this holds in January and February, when the coming
		// February lies in the current year; from March on it lies in the next year.
		if (c.get(Calendar.MONTH) <= Calendar.FEBRUARY) {
			do_fixup = !c.isLeapYear(c.get(Calendar.YEAR)); // the next Feb 29 would fall in this year
		} else {
			do_fixup = !c.isLeapYear(c.get(Calendar.YEAR) + 1); // the next Feb 29 would fall in next year
		}
		// When the coming February has no 29th, Feb 29 birthdays are reported on the 28th: a row
		// with month 2 and day 29 yields normalized_birthday_day 28, while any other day or month
		// passes birthday_day through.
		if (do_fixup) {
			birthdayProjectionMap.put(BirthdayColumns.NORMALIZED_BIRTHDAY_DAY, "CASE WHEN (" + FRIENDS_TABLE + "." + FriendColumns.BIRTHDAY_MONTH +"=2 AND " + 
					"           " + FRIENDS_TABLE + "." + FriendColumns.BIRTHDAY_DAY +"=29) THEN 28 " + 
					"     ELSE " + FRIENDS_TABLE + "." + FriendColumns.BIRTHDAY_DAY + " END AS " + BirthdayColumns.NORMALIZED_BIRTHDAY_DAY);
		} else {
			// When the coming February has a 29th, the normalized day is simply birthday_day under
			// the alias.
			birthdayProjectionMap.put(BirthdayColumns.NORMALIZED_BIRTHDAY_DAY, BirthdayColumns.BIRTHDAY_DAY + " AS " + BirthdayColumns.NORMALIZED_BIRTHDAY_DAY);
		}
		qb.setTables(FRIENDS_TABLE);
		// Rows with -1 in month or day have no known birthday and are left out.
		qb.appendWhere(BirthdayColumns.BIRTHDAY_MONTH + "!=-1 AND " + BirthdayColumns.BIRTHDAY_DAY + "!=-1");
		qb.setProjectionMap(birthdayProjectionMap);
		defaultSortOrder = FriendColumns.DEFAULT_SORT_ORDER;
      break;
      
	case FRIEND_SEARCH:
		// For friends/search/ann the segment at index 2 is ann.
		String query_string = url.getPathSegments().get(2);
		qb.setTables(FRIENDS_TABLE);
		qb.setProjectionMap(FRIENDS_PROJECTION_MAP);
		qb.appendWhere(FriendColumns.USER_DISPLAY_NAME + " LIKE ");
		// The pattern is quoted as an SQL string literal, so quotes in the search text cannot
		// close it; the % on both sides match the text anywhere in the name, and % or _ typed by
		// the user still act as wildcards.
		qb.appendWhereEscapeString("%" + query_string + "%");
		// Caps search results at 15 rows, applied after sorting by display name.
		limit = "15";
		defaultSortOrder = FriendColumns.DEFAULT_SORT_ORDER;
		break;
		

    case CONTACT_INFOS:
      qb.setTables(CONTACT_INFO_TABLE);
	  qb.setProjectionMap(CONTACT_INFO_PROJECTION_MAP);
      defaultSortOrder = ContactInfoColumns.DEFAULT_SORT_ORDER;
      break;
      
    case CONTACT_INFO_ID:
      qb.setTables(CONTACT_INFO_TABLE);
      qb.appendWhere(ContactInfoColumns._ID + "=" + url.getPathSegments().get(1));
	  qb.setProjectionMap(CONTACT_INFO_PROJECTION_MAP);
      defaultSortOrder = ContactInfoColumns.DEFAULT_SORT_ORDER;
      break;
      
    case CONTACT_INFO_UID:
      qb.setTables(CONTACT_INFO_TABLE);
      qb.appendWhere(ContactInfoColumns.USER_ID + "=" + url.getPathSegments().get(2));
	  qb.setProjectionMap(CONTACT_INFO_PROJECTION_MAP);
      defaultSortOrder = ContactInfoColumns.DEFAULT_SORT_ORDER;
      break;
     

    case SEARCH_RESULTS:
      qb.setTables(SEARCH_RESULTS_TABLE);
	  qb.setProjectionMap(SEARCH_RESULTS_PROJECTION_MAP);
      defaultSortOrder = SearchResultColumns.DEFAULT_SORT_ORDER;
      break;

    case SEARCH_RESULT_ID:
      qb.setTables(SEARCH_RESULTS_TABLE);
      qb.appendWhere(SearchResultColumns._ID + "=" + url.getPathSegments().get(1));
	  qb.setProjectionMap(SEARCH_RESULTS_PROJECTION_MAP);
      defaultSortOrder = SearchResultColumns.DEFAULT_SORT_ORDER;
      break;
		
    case SEARCH_RESULT_UID:
      qb.setTables(SEARCH_RESULTS_TABLE);
      qb.appendWhere(SearchResultColumns.USER_ID + "=" + url.getPathSegments().get(2));
	  qb.setProjectionMap(SEARCH_RESULTS_PROJECTION_MAP);
      defaultSortOrder = SearchResultColumns.DEFAULT_SORT_ORDER;
      break;

	default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    String orderBy;
    // A null or empty sortOrder both fall back to the route's default.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = defaultSortOrder;
    } else {
      orderBy = sortOrder;
    }

    // No GROUP BY or HAVING is used; limit stays null except for the search route.
    Cursor c = qb.query(mDbHelper.getReadableDatabase(), projection, selection,
			selectionArgs, null, null, orderBy, limit);
    
    // Ties the cursor to this URI so the notifyChange calls made by insert, bulkInsert, update and
    // delete can reach its observers.
    c.setNotificationUri(getContext().getContentResolver(), url);
    return c;
  }
	
  /**
   * Maps each route group to one MIME type string; unknown URIs throw just as they do in query.
   */
  public String getType(Uri url)
  {
    String result;
    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
    case FRIEND_ID:
    case FRIEND_UID:
	case FRIEND_SEARCH:
    case FRIEND_BIRTHDAYS:
      result = "vnd.android.cursor.item/vnd.com.jalvelin.pcheetah.provider.friends";
      break;

    case CONTACT_INFOS:
    case CONTACT_INFO_ID:
    case CONTACT_INFO_UID:
      result = "vnd.android.cursor.dir/vnd.jalvelin.pcheetah.provider.contactinfo";
      break;


    case SEARCH_RESULTS:
    case SEARCH_RESULT_ID:
    case SEARCH_RESULT_UID:
      result = "vnd.android.cursor.item/vnd.com.jalvelin.pcheetah.provider.search_results";
      break;
		
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }
  
    return result;
  }

  /**
   * Only the three collection URIs accept inserts; id and uid routes reach the default case and
   * throw IllegalArgumentException.
   */
  public Uri insert(Uri url, ContentValues initialValues)
  {
    ContentValues values;
    if (initialValues != null) {
      // Works on a copy, so the caller's ContentValues object is not changed by the insert.
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }
    
    long rowID;
    Uri result;
    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
      // The second argument lets SQLite insert a row even from empty values by writing NULL to
      // display_name; insert returns -1 on failure, so only a positive row id counts as success.
      rowID = db.insert(FRIENDS_TABLE, FriendColumns.USER_DISPLAY_NAME, values);
      if (rowID > 0) {
		// The result is the item URI, such as friends/5 for row 5, which query serves through the
		// FRIEND_ID route.
		result = Uri.withAppendedPath(FRIENDS_CONTENT_URI, Long.valueOf(rowID).toString());
		// After insert content, we need to notify observers.
        getContext().getContentResolver().notifyChange(url, null);
	      return result;
      }
      break;
      
    case CONTACT_INFOS:
      rowID = db.insert(CONTACT_INFO_TABLE, ContactInfoColumns.USER_ID, values);
      if (rowID > 0) {
		result = Uri.withAppendedPath(CONTACT_INFO_CONTENT_URI, Long.valueOf(rowID).toString());
		// After insert content, we need to notify observers.
        getContext().getContentResolver().notifyChange(url, null);
	      return result;
      }
      break;
      

    case SEARCH_RESULTS:
      rowID = db.insert(SEARCH_RESULTS_TABLE, SearchResultColumns.USER_DISPLAY_NAME, values);
      if (rowID > 0) {
		result = Uri.withAppendedPath(SEARCH_RESULTS_CONTENT_URI, Long.valueOf(rowID).toString());
		// After insert content, we need to notify observers.
        getContext().getContentResolver().notifyChange(url, null);
	      return result;
      }
      break;
		
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }
	
    // Reached only when an insert returned a non-positive id.
    throw new SQLException("Failed to insert row into " + url);
	
  }
	

  /**
   * Inserts each ContentValues in turn without a transaction, so earlier rows stay if a later one
   * fails; failed rows are skipped and only successes are counted.
   */
  @Override
  public int bulkInsert(Uri url, ContentValues[] values) {
    long rowID;
    int result_count = 0;
    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
      for (int i = 0; i < values.length; i++) {
	      rowID = db.insert(FRIENDS_TABLE, FriendColumns.USER_DISPLAY_NAME, values[i]);
	      if (rowID > 0) {
			result_count++;
	      }
      }
      break;
      
    case CONTACT_INFOS:
      for (int i = 0; i < values.length; i++) {
	      rowID = db.insert(CONTACT_INFO_TABLE, ContactInfoColumns.USER_ID, values[i]);
	      if (rowID > 0) {
			result_count ++;
		}
      }
      break;
      
    case SEARCH_RESULTS:
      for (int i = 0; i < values.length; i++) {
	      rowID = db.insert(SEARCH_RESULTS_TABLE, SearchResultColumns.USER_ID, values[i]);
	      if (rowID > 0) {
			result_count ++;
		}
      }
      break;
		
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }
	
    // Throws when no row went in, including for an empty array; otherwise observers get one
    // notification for the whole batch and the count is returned, so 3 of 4 rows inserted returns
    // 3.
    if (result_count <= 0) {
		throw new SQLException("Failed to insert rows into " + url);
	}
	
	getContext().getContentResolver().notifyChange(url, null);
	return result_count;
  }

  /**
   * Collection routes apply the caller's where and whereArgs; id and uid routes ignore both and
   * filter only on the number taken from the path.
   */
  public int update(Uri url, ContentValues values, String where,
		    String[] whereArgs)
  {
    int count;
    String pathSegment;

    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
      count = db.update(FRIENDS_TABLE, values, where, whereArgs);
      break;
      
    case FRIEND_ID:
      // Index 1 holds the row id for friends/#, index 2 the user id for the uid routes below.
      pathSegment = url.getPathSegments().get(1);
      count = db.update(FRIENDS_TABLE, values,
			FriendColumns._ID + "=" + pathSegment, null);
      break;
      
    case FRIEND_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.update(FRIENDS_TABLE, values, 
			FriendColumns.USER_ID + "=" + pathSegment, null);
      break;
      
    case CONTACT_INFOS:
      count = db.update(CONTACT_INFO_TABLE, values, where, whereArgs);
      break;
      
    case CONTACT_INFO_ID:
      pathSegment = url.getPathSegments().get(1);
      count = db.update(CONTACT_INFO_TABLE, values, 
			ContactInfoColumns._ID + "=" + pathSegment, null);
      break;
      
    case CONTACT_INFO_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.update(CONTACT_INFO_TABLE, values,
			ContactInfoColumns.USER_ID + "=" + pathSegment, null);
      break;
     
    case SEARCH_RESULTS:
      count = db.update(SEARCH_RESULTS_TABLE, values, where, whereArgs);
      break;
      
    case SEARCH_RESULT_ID:
      pathSegment = url.getPathSegments().get(1);
      count = db.update(SEARCH_RESULTS_TABLE, values,
			SearchResultColumns._ID + "=" + pathSegment, null);
      break;
      
    case SEARCH_RESULT_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.update(SEARCH_RESULTS_TABLE, values,
			SearchResultColumns.USER_ID + "=" + pathSegment, null);
      break;
		
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    // Observers hear only of updates that changed at least one row.
    if (count > 0) {
      // Notify observers to allow listener to be updated
      getContext().getContentResolver().notifyChange(url, null);
    }
    return count;
  }

  /**
   * Same routing as update: a null where on a collection URI deletes every row in that table,
   * while id and uid routes ignore where and whereArgs.
   */
  public int delete(Uri url, String where, String[] whereArgs)
  {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    int count;
    String pathSegment;
	
    switch(URL_MATCHER.match(url)) {
    case FRIENDS:
      count = db.delete(FRIENDS_TABLE, where, whereArgs);
      break;
      
    case FRIEND_ID:
      pathSegment = url.getPathSegments().get(1);
      count = db.delete(FRIENDS_TABLE, FriendColumns._ID + "=" + pathSegment,
		null);
      break;
      
    case FRIEND_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.delete(FRIENDS_TABLE, FriendColumns.USER_ID + "=" + pathSegment,
		null);
      break;
      
    case CONTACT_INFOS:
      count = db.delete(CONTACT_INFO_TABLE, where, whereArgs);
      break;
      
    case CONTACT_INFO_ID:
      pathSegment = url.getPathSegments().get(1);
      count = db.delete(CONTACT_INFO_TABLE, ContactInfoColumns._ID + "=" + pathSegment,
		null);
      break;
      
    case CONTACT_INFO_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.delete(CONTACT_INFO_TABLE, ContactInfoColumns.USER_ID + "=" + pathSegment,
		null);
      break;


    case SEARCH_RESULTS:
      count = db.delete(SEARCH_RESULTS_TABLE, where, whereArgs);
      break;
		
    case SEARCH_RESULT_ID:
      pathSegment = url.getPathSegments().get(1);
      count = db.delete(SEARCH_RESULTS_TABLE, SearchResultColumns._ID + "=" + pathSegment,
		null);
      break;
      
    case SEARCH_RESULT_UID:
      pathSegment = url.getPathSegments().get(2);
      count = db.delete(SEARCH_RESULTS_TABLE, SearchResultColumns.USER_ID + "=" + pathSegment,
		null);
      break;
		
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    // Returns the number of rows removed; a delete that matches nothing sends no notification.
    if (count > 0) {
      // Notify observers to allow listener to be updated
      getContext().getContentResolver().notifyChange(url, null);
    }
    return count;
  }
 
	/**
	 * Decodes the file first so an unreadable image throws IOException before anything is written;
	 * then stores the bytes and URL on the friend rows with this user id, hands the same bytes to
	 * PlatformStorage when supported, and returns the decoded bitmap wrapped with the id and URL.
	 */
	public static UserImage updateImage(Context context, String username, long userId, String imageUrl, String imageFilename) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap userImg = BitmapFactory.decodeFile(imageFilename, options);
	     if (userImg == null) {
	            throw new IOException("Cannot decode bitmap");
	         }
	     
	     	// The database gets the bytes read from the file itself, not a re-encoding of the
	     	// decoded bitmap; the bitmap only feeds the returned UserImage.
	     	byte[] data = FileUtils.getBytesFromFile(new File(imageFilename));
		    /* Store in database */
		    ContentValues values = new ContentValues();
		    values.put(FriendsProvider.FriendColumns.USER_IMAGE, data);
		    values.put(FriendsProvider.FriendColumns.USER_IMAGE_URL, imageUrl);
		    // Builds friends/uid/<userId>, so the update goes through the FRIEND_UID route,
		    // touches every friends row with that user_id and notifies observers of that URI when
		    // a row changed.
		    Uri uri = ContentUris.withAppendedId(FriendsProvider.FRIEND_UID_CONTENT_URI, userId);
		    context.getContentResolver().update(uri, values, null, null);
	     
	    if (PlatformUtils.platformStorageSupported(context)) {
	      PlatformStorage.updateContactPhoto(context, userId, data);
	    }
	     
	    return new UserImage(userId, imageUrl, userImg);
	}
	
	/**
	 * Index-aligned with getTableSQLs: entry i here names the table that entry i there creates, so
	 * both arrays must change together.
	 */
	public static String[] getTableNames() {
		return new String[] {FRIENDS_TABLE,CONTACT_INFO_TABLE, DEFAULT_USER_IMAGE_TABLE, SEARCH_RESULTS_TABLE};
	}
	
	public static String[] getTableSQLs() {
		return new String[] {SQL_FRIENDS, SQL_CONTACT_INFO, SQL_DEFAULT_USER_IMAGE, SQL_SEARCH_RESULTS};
	}

}
