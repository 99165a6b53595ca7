package com.ex.ea21v5;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's SMS store (authority "sms"): content://sms/inbox lists the messages
 * handed to it, newest first, with the columns the app reads. Register it with
 * Robolectric.setupContentProvider(SmsInbox.class, "sms").
 */
public class SmsInbox extends ContentProvider {
    private final List<Object[]> mRows = new ArrayList<>();

    /** A message arrives: it goes to the top of the inbox. */
    public void receive(String address, String body, long date) {
        mRows.add(0, new Object[] {address, body, date});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"address", "body", "date"});
        if ("/inbox".equals(uri.getPath())) for (Object[] row : mRows) cursor.addRow(row);
        return cursor;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
