package com.jalvelin.pcheetah.binding;

import android.graphics.Bitmap;

/**
 * A friend's picture as FriendsProvider.updateImage() stored it, with the decoded bitmap.
 */
public class UserImage {
  private final long mUserId;
  private final String mImageUrl;
  private final Bitmap mImage;

  public UserImage(long userId, String imageUrl, Bitmap image) {
    mUserId = userId;
    mImageUrl = imageUrl;
    mImage = image;
  }

  public long getUserId() {
    return mUserId;
  }

  public String getImageUrl() {
    return mImageUrl;
  }

  public Bitmap getImage() {
    return mImage;
  }
}
