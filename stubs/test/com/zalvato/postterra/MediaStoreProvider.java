/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. It
 * keeps each inserted item's columns, collection and written bytes, so that a test can read back
 * what the app saved.
 */
package com.zalvato.postterra;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreProvider extends ContentProvider {
    /** The items by their URI, each with its columns and the "collection" it was inserted in. */
    public final Map<Uri, ContentValues> items = new LinkedHashMap<>();
    private long last;

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri item = ContentUris.withAppendedId(collection, ++last);
        ContentValues row = new ContentValues(values);
        row.put("collection", collection.toString());
        items.put(item, row);
        return item;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String where,
            String[] arguments) {
        ContentValues row = items.get(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    /**
     * Removes only the row and leaves the item's cache file, while MediaStore also deletes the
     * stored file.
     */
    @Override public synchronized int delete(Uri uri, String where, String[] arguments) {
        return items.remove(uri) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (!items.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The bytes written to the item. */
    public byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(file(uri).toPath());
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    /**
     * Always returns null, whereas MediaStore answers a query with a cursor over the matching
     * rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] arguments,
            String order) {
        return null;
    }

    /**
     * Gives null for every URI, whereas MediaStore reports the item's MIME type.
     */
    @Override public String getType(Uri uri) {
        return null;
    }
}
