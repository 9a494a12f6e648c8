// Stands in for the phone's content resolver passing a query to a documents provider (such as the phone's storage,
// PhoneStorageProvider) in the bundle form Android uses since O; the rest is Robolectric's ShadowContentResolver.
package com.zenbelor.karaokejanny.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowDocumentsResolver extends ShadowContentResolver {
  @Implementation
  @Override
  protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return query(uri, projection, selection, args, sortOrder, null);
  }

  @Implementation
  @Override
  protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
      CancellationSignal signal) {
    ContentProvider provider = getProvider(uri);
    return provider instanceof DocumentsProvider
        ? provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), signal)
        : super.query(uri, projection, selection, args, sortOrder, signal);
  }
}
