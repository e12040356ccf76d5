package com.jalvelin.pcheetah.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalvelin.pcheetah.binding.UserImage;

import com.jalvelin.pcheetah.provider.FriendsProvider.BirthdayColumns;
import com.jalvelin.pcheetah.provider.FriendsProvider.ContactInfoColumns;
import com.jalvelin.pcheetah.provider.FriendsProvider.FriendColumns;
import com.jalvelin.pcheetah.provider.FriendsProvider.SearchResultColumns;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

/** Reaches FriendsProvider the way the host joins it: from the manifest, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FriendsProviderTest {
  private static final Uri FRIENDS = FriendsProvider.FRIENDS_CONTENT_URI;
  private static final Uri CONTACTS = FriendsProvider.CONTACT_INFO_CONTENT_URI;
  private static final Uri RESULTS = FriendsProvider.SEARCH_RESULTS_CONTENT_URI;

  private ContentResolver resolver;

  @Before
  public void emptyTables() {
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
    for (Uri uri : new Uri[] {FRIENDS, CONTACTS, RESULTS}) {
      resolver.delete(uri, null, null);
    }
  }

  private static ContentValues user(long userId, String displayName) {
    ContentValues values = new ContentValues();
    values.put(FriendColumns.USER_ID, userId);
    values.put(FriendColumns.USER_DISPLAY_NAME, displayName);
    return values;
  }

  private static ContentValues contact(long userId) {
    ContentValues values = new ContentValues();
    values.put(ContactInfoColumns.USER_ID, userId);
    return values;
  }

  private static ContentValues friend(long userId, String displayName, int month, int day) {
    ContentValues values = user(userId, displayName);
    values.put(FriendColumns.BIRTHDAY_MONTH, month);
    values.put(FriendColumns.BIRTHDAY_DAY, day);
    return values;
  }

  /** The values of one column, in the cursor's order. */
  private List<String> column(Uri uri, String column) {
    List<String> result = new ArrayList<String>();
    Cursor c = resolver.query(uri, null, null, null, null);
    while (c.moveToNext()) {
      result.add(c.getString(c.getColumnIndexOrThrow(column)));
    }
    c.close();
    return result;
  }

  private static Uri withId(Uri uri, long id) {
    return ContentUris.withAppendedId(uri, id);
  }

  @Test
  public void startCreatesEveryTable() {
    Cursor friends = resolver.query(FRIENDS, null, null, null, null);
    assertNotNull("the manifest did not bring up FriendsProvider", friends);
    friends.close();
    SQLiteDatabase db = FacebookDatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication())
        .getReadableDatabase();
    for (String table : FriendsProvider.getTableNames()) {
      db.query(table, null, null, null, null, null, null).close();
    }
  }

  @Test
  public void friends() {
    Uri uri = resolver.insert(FRIENDS, user(7, "Carol"));
    assertEquals(withId(FRIENDS, ContentUris.parseId(uri)), uri);
    assertEquals(2, resolver.bulkInsert(FRIENDS, new ContentValues[] {user(8, "alice"), user(8, "Bob")}));
    assertEquals(Arrays.asList("Bob", "Carol", "alice"), column(FRIENDS, FriendColumns.USER_DISPLAY_NAME));
    Cursor sorted = resolver.query(FRIENDS, null, null, null, FriendColumns.USER_ID + " DESC, _id");
    sorted.moveToFirst();
    assertEquals("alice", sorted.getString(sorted.getColumnIndex(FriendColumns.USER_DISPLAY_NAME)));
    sorted.close();
    assertEquals(Arrays.asList("Carol"), column(uri, FriendColumns.USER_DISPLAY_NAME));
    Uri uid8 = withId(FriendsProvider.FRIEND_UID_CONTENT_URI, 8);
    assertEquals(Arrays.asList("Bob", "alice"), column(uid8, FriendColumns.USER_DISPLAY_NAME));

    assertEquals(1, resolver.update(uri, user(7, "Dave"), null, null));
    assertEquals(2, resolver.update(uid8, user(9, "Eve"), null, null));
    assertEquals(Arrays.asList("Dave", "Eve", "Eve"), column(FRIENDS, FriendColumns.USER_DISPLAY_NAME));
    assertEquals(1, resolver.update(FRIENDS, user(7, "Fay"), FriendColumns.USER_ID + "=?", new String[] {"7"}));

    assertEquals(1, resolver.delete(uri, null, null));
    assertEquals(2, resolver.delete(withId(FriendsProvider.FRIEND_UID_CONTENT_URI, 9), null, null));
    resolver.insert(FRIENDS, user(1, "Gus"));
    assertEquals(1, resolver.delete(FRIENDS, null, null));
    assertEquals(0, column(FRIENDS, FriendColumns._ID).size());
  }

  @Test
  public void searchMatchesPartOfTheDisplayNameAndReturnsAtMost15Rows() {
    ContentValues[] rows = new ContentValues[20];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = user(i, "Ann O'Brien " + i);
    }
    resolver.bulkInsert(FRIENDS, rows);
    resolver.insert(FRIENDS, user(99, "Zed"));
    Uri search = Uri.withAppendedPath(FriendsProvider.FRIENDS_SEARCH_CONTENT_URI, "o'bri");
    assertEquals(15, column(search, FriendColumns.USER_DISPLAY_NAME).size());
    search = Uri.withAppendedPath(FriendsProvider.FRIENDS_SEARCH_CONTENT_URI, "ze");
    assertEquals(Arrays.asList("Zed"), column(search, FriendColumns.USER_DISPLAY_NAME));
  }

  @Test
  public void birthdaysLeaveOutUnknownDatesAndNormalizeFeb29() {
    resolver.bulkInsert(FRIENDS, new ContentValues[] {
        friend(1, "Leap", 2, 29), friend(2, "May", 5, 1), friend(3, "NoDay", 5, -1), friend(4, "NoMonth", -1, 3)});
    LocalDate today = LocalDate.now();
    int nextFeb29Year = today.getMonthValue() <= 2 ? today.getYear() : today.getYear() + 1;
    String leapDay = Year.isLeap(nextFeb29Year) ? "29" : "28";

    Cursor c = resolver.query(FriendsProvider.FRIENDS_BIRTHDAY_CONTENT_URI, null, null, null, null);
    int normalized = c.getColumnIndexOrThrow(BirthdayColumns.NORMALIZED_BIRTHDAY_DAY);
    int name = c.getColumnIndexOrThrow(FriendColumns.USER_DISPLAY_NAME);
    List<String> rows = new ArrayList<String>();
    while (c.moveToNext()) {
      rows.add(c.getString(name) + " " + c.getString(normalized));
    }
    c.close();
    assertEquals(Arrays.asList("Leap " + leapDay, "May 1"), rows);
  }

  @Test
  public void contactDetailsComeNewestUserIdFirst() {
    Uri first = resolver.insert(CONTACTS, contact(1));
    // info_contacts has no display_name column, so the row from user() fails and is skipped.
    ContentValues[] rows = {contact(3), user(4, "no such column"), contact(2)};
    assertEquals(2, resolver.bulkInsert(CONTACTS, rows));
    assertEquals(Arrays.asList("3", "2", "1"), column(CONTACTS, ContactInfoColumns.USER_ID));
    assertEquals(Arrays.asList("1"), column(first, ContactInfoColumns.USER_ID));

    ContentValues cell = new ContentValues();
    cell.put(ContactInfoColumns.CELL, "555");
    Uri uid3 = withId(FriendsProvider.CONTACT_INFO_UID_CONTENT_URI, 3);
    assertEquals(1, resolver.update(uid3, cell, null, null));
    assertEquals(Arrays.asList("555"), column(uid3, ContactInfoColumns.CELL));
    assertEquals(1, resolver.update(first, cell, null, null));
    assertEquals(3, resolver.update(CONTACTS, cell, ContactInfoColumns.USER_ID + "<?", new String[] {"9"}));
    assertEquals(1, resolver.delete(first, null, null));
    assertEquals(1, resolver.delete(uid3, null, null));
    assertEquals(Arrays.asList("2"), column(CONTACTS, ContactInfoColumns.USER_ID));
  }

  @Test
  public void searchResultsComeInInsertionOrder() {
    Uri first = resolver.insert(RESULTS, user(5, "Zoe"));
    assertEquals(2, resolver.bulkInsert(RESULTS, new ContentValues[] {user(6, "Abe"), user(6, "Max")}));
    assertEquals(Arrays.asList("Zoe", "Abe", "Max"), column(RESULTS, SearchResultColumns.USER_DISPLAY_NAME));
    assertEquals(Arrays.asList("Zoe"), column(first, SearchResultColumns.USER_DISPLAY_NAME));

    Uri uid6 = withId(FriendsProvider.SEARCH_RESULT_UID_CONTENT_URI, 6);
    assertEquals(Arrays.asList("Abe", "Max"), column(uid6, SearchResultColumns.USER_DISPLAY_NAME));
    assertEquals(2, resolver.update(uid6, user(7, "Kim"), null, null));
    assertEquals(1, resolver.update(first, user(5, "Ida"), null, null));
    assertEquals(3, resolver.update(RESULTS, user(8, "Lou"), null, null));
    assertEquals(1, resolver.delete(first, null, null));
    assertEquals(2, resolver.delete(withId(FriendsProvider.SEARCH_RESULT_UID_CONTENT_URI, 8), null, null));
    assertEquals(0, column(RESULTS, SearchResultColumns._ID).size());
  }

  @Test
  public void getTypeServesEveryUri() {
    assertType("vnd.android.cursor.item/vnd.com.jalvelin.pcheetah.provider.friends", FRIENDS,
        withId(FRIENDS, 1), withId(FriendsProvider.FRIEND_UID_CONTENT_URI, 1),
        Uri.withAppendedPath(FriendsProvider.FRIENDS_SEARCH_CONTENT_URI, "a"), FriendsProvider.FRIENDS_BIRTHDAY_CONTENT_URI);
    assertType("vnd.android.cursor.dir/vnd.jalvelin.pcheetah.provider.contactinfo", CONTACTS,
        withId(CONTACTS, 1), withId(FriendsProvider.CONTACT_INFO_UID_CONTENT_URI, 1));
    assertType("vnd.android.cursor.item/vnd.com.jalvelin.pcheetah.provider.search_results", RESULTS,
        withId(RESULTS, 1), withId(FriendsProvider.SEARCH_RESULT_UID_CONTENT_URI, 1));
  }

  private void assertType(String type, Uri... uris) {
    for (Uri uri : uris) {
      assertEquals(uri.toString(), type, resolver.getType(uri));
    }
  }

  @Test
  public void writesNotifyTheirUriAndCursorsWatchTheQueriedUri() {
    final List<Uri> changed = new ArrayList<Uri>();
    resolver.registerContentObserver(FRIENDS, true, new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        changed.add(uri);
      }
    });
    Uri uri = resolver.insert(FRIENDS, user(1, "Ann"));
    resolver.bulkInsert(FRIENDS, new ContentValues[] {user(2, "Ben")});
    resolver.update(uri, user(1, "Amy"), null, null);
    resolver.update(withId(FRIENDS, 999), user(1, "Nobody"), null, null);
    resolver.delete(FRIENDS, null, null);
    assertEquals(Arrays.asList(FRIENDS, FRIENDS, uri, FRIENDS), changed);

    Cursor c = resolver.query(FriendsProvider.FRIENDS_BIRTHDAY_CONTENT_URI, null, null, null, null);
    assertEquals(FriendsProvider.FRIENDS_BIRTHDAY_CONTENT_URI, c.getNotificationUri());
    c.close();
  }

  @Test
  public void refusesUnknownUrisIdInsertsAndEmptyBulkInserts() {
    Uri unknown = FriendsProvider.DEFAULT_USER_IMAGE_CONTENT_URI;
    Runnable[] calls = {
        () -> resolver.query(unknown, null, null, null, null),
        () -> resolver.getType(unknown),
        () -> resolver.update(unknown, user(1, "A"), null, null),
        () -> resolver.delete(unknown, null, null),
        () -> resolver.insert(withId(FRIENDS, 1), user(1, "A")),
        () -> resolver.bulkInsert(withId(CONTACTS, 1), new ContentValues[] {user(1, "A")}),
    };
    for (Runnable call : calls) {
      try {
        call.run();
        fail("accepted an unknown URI");
      } catch (IllegalArgumentException expected) {
      }
    }
    try {
      resolver.bulkInsert(RESULTS, new ContentValues[0]);
      fail("bulkInsert of no rows did not throw");
    } catch (SQLException expected) {
    }
  }

  /** The photos that went to the contacts store, as "raw contact id: bytes". */
  private List<String> contactPhotos() {
    List<String> photos = new ArrayList<String>();
    for (UpdateStatement statement : shadowOf(resolver).getUpdateStatements()) {
      if (statement.getUri().equals(Data.CONTENT_URI)) {
        assertEquals(Photo.CONTENT_ITEM_TYPE, statement.getSelectionArgs()[1]);
        photos.add(statement.getSelectionArgs()[0] + ": "
            + Arrays.toString(statement.getContentValues().getAsByteArray(Photo.PHOTO)));
      }
    }
    return photos;
  }

  @Test
  public void updateImageStoresThePictureAndRefusesAFileThatIsNoImage() throws Exception {
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    resolver.insert(FRIENDS, user(42, "Pic"));
    Uri uid42 = withId(FriendsProvider.FRIEND_UID_CONTENT_URI, 42);
    File png = File.createTempFile("friend", ".png");
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
    byte[] bytes = Files.readAllBytes(png.toPath());

    // No contacts store answers: only the friend's row is written.
    FriendsProvider.updateImage(RuntimeEnvironment.getApplication(), "pic", 42, "u1", png.getPath());
    assertEquals(0, contactPhotos().size());

    RoboCursor rawContacts = new RoboCursor();
    rawContacts.setColumnNames(Arrays.asList(RawContacts._ID));
    rawContacts.setResults(new Object[][] {{5L}});
    shadowOf(resolver).setCursor(RawContacts.CONTENT_URI, rawContacts);
    UserImage image = FriendsProvider.updateImage(RuntimeEnvironment.getApplication(), "pic", 42, "u2", png.getPath());
    assertEquals(3, image.getImage().getWidth());
    assertEquals(2, image.getImage().getHeight());
    assertEquals(Arrays.asList("5: " + Arrays.toString(bytes)), contactPhotos());

    File text = File.createTempFile("friend", ".txt");
    Files.write(text.toPath(), "not a picture".getBytes());
    try {
      FriendsProvider.updateImage(RuntimeEnvironment.getApplication(), "pic", 42, "u3", text.getPath());
      fail("a text file was taken as a picture");
    } catch (IOException expected) {
    }
    Cursor c = resolver.query(uid42, null, null, null, null);
    c.moveToFirst();
    assertEquals("u2", c.getString(c.getColumnIndex(FriendColumns.USER_IMAGE_URL)));
    assertArrayEquals(bytes, c.getBlob(c.getColumnIndex(FriendColumns.USER_IMAGE)));
    c.close();
  }
}
