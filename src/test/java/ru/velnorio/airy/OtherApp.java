/*
 * Serves the files of one folder as documents under its own authority, with each document named by
 * the last segment of its uri. register creates the provider, and its onCreate sets the shared
 * static folder and clears failNextWrite. That means register must run before document, uri or
 * text are used; AppTest does this before each test. Tests write and read the files directly
 * through the static helpers, while the app reaches the same files through query and openFile.
 */
package ru.velnorio.airy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/**
 * Another app's documents, as a content provider serves them: one file of a folder a document.
 * A write can be made to fail once, after it has emptied the document.
 */
public class OtherApp extends ContentProvider {

    static final String AUTHORITY = "com.example.documents";
    static File folder;
    /**
     * Set by a test; the next open for writing deletes the document, clears the flag and throws.
     */
    static boolean failNextWrite;

    static void register() {
        Robolectric.setupContentProvider(OtherApp.class, AUTHORITY);
    }

    /** A document of the other app with the given text. */
    static Uri document(String name, String text) throws IOException {
        Files.writeString(new File(folder, name).toPath(), text);
        return uri(name);
    }

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static String text(Uri uri) throws IOException {
        return Files.readString(new File(folder, uri.getLastPathSegment()).toPath());
    }

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir().getParentFile(), "other-app");
        failNextWrite = false;
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        File file = new File(folder, uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Every column other than the display name gets the file's length, so a size column
            // reads the bytes on disk, and 0 for a file that isn't there.
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(folder, uri.getLastPathSegment());
        if (mode.contains("w") && failNextWrite) {
            failNextWrite = false;
            file.delete();
            throw new FileNotFoundException("no space left");
        }
        // A read of a missing file fails, while a write to one goes on, because mode "w" parses
        // with create and truncate.
        if (!mode.contains("w") && !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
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
