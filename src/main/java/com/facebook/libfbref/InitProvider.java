/*
 * A content provider that serves no data and exists so that its onCreate initializes FbDeepLink
 * with the context. Declared providers are created when the app process starts, before
 * Application.onCreate.
 */
package com.facebook.libfbref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * ContentProvider used for auto-inits deep links.
 */
public class InitProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    try {
      FbDeepLink.init(getContext());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns true even if init threw, so the provider is still reported as loaded.
    return true;
  }
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }
  @Override
  public String getType(Uri uri) {
    return null;
  }
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
