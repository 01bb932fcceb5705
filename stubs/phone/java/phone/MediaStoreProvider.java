// Stand-in for the phone's media store (Android's MediaStore provider, authority "media"), for
// runs and tests under Robolectric: register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). It serves five short
// songs on three albums by two artists from an in-memory database, and their files: tiny WAV
// tones made on creation. Tests may insert more rows (without files).
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private static final int RATE = 8000; // samples a second, one byte each
    /** id, title, artist id, artist, album id, album, track, length in ms */
    private static final Object[][] SONGS = {
        {1, "Dawn", 1, "Alpha", 1, "First Light", 1, 1200},
        {2, "Morning", 1, "Alpha", 1, "First Light", 2, 1200},
        {3, "Breeze", 1, "Alpha", 2, "Second Wind", 1, 1200},
        {4, "Night", 2, "Beta", 3, "Blue Hours", 1, 1200},
        {5, "Azure", 2, "Beta", 3, "Blue Hours", 2, 1200},
    };

    private SQLiteDatabase _db;

    @Override
    public boolean onCreate() {
        _db = SQLiteDatabase.create(null);
        _db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album_id INTEGER,"
                + " album TEXT, track INTEGER, duration INTEGER, mime_type TEXT, _size INTEGER, _data TEXT,"
                + " is_music INTEGER)");
        _db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT)");
        _db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)");
        File dir = new File(getContext().getCacheDir(), "music");
        dir.mkdirs();
        for (Object[] s : SONGS) {
            File file = new File(dir, s[0] + ".wav");
            int length = writeWav(file, (Integer) s[7], 200 + 100 * (Integer) s[0]);
            _db.execSQL("INSERT INTO media VALUES (?, ?, ?, ?, ?, ?, ?, 'audio/x-wav', ?, ?, 1)",
                    new Object[] {s[0], s[1], s[3], s[4], s[5], s[6], s[7], length, file.getPath()});
            _db.execSQL("INSERT OR IGNORE INTO albums VALUES (?, ?, ?)", new Object[] {s[4], s[5], s[3]});
            _db.execSQL("INSERT OR IGNORE INTO artists VALUES (?, ?)", new Object[] {s[2], s[3]});
        }
        return true;
    }

    /** A mono 8-bit tone of that length and pitch; returns the file's byte count. */
    private static int writeWav(File file, int msec, int hz) {
        int samples = RATE * msec / 1000;
        byte[] wav = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < header.length(); i++) wav[i] = (byte) header.charAt(i);
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, RATE, 4}, {28, RATE, 4},
            {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] f : fields) {
            for (int i = 0; i < f[2]; i++) wav[f[0] + i] = (byte) (f[1] >> (8 * i));
        }
        wav[36] = 'd'; wav[37] = 'a'; wav[38] = 't'; wav[39] = 'a';
        for (int i = 0; i < samples; i++) wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / RATE));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return wav.length;
    }

    /** content://media/external/audio/{media,albums,artists} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the table segment of the URI is read, so an item URI such as .../media/5 returns
        // every row matching the selection, unlike the real provider, which limits it to that id.
        return _db.query(uri.getPathSegments().get(2), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** content://media/external/audio/media/ID: the song's file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() == 4 && uri.getPathSegments().get(2).equals("media")) {
            try (Cursor c = _db.rawQuery("SELECT _data FROM media WHERE _id = ?", new String[] {uri.getLastPathSegment()})) {
                if (c.moveToFirst()) {
                    // The mode is ignored and the file always opens read-only, unlike the real
                    // provider, which also opens files for writing.
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the real provider, which gives MIME types for its URIs.
        return null;
    }

    /** content://media/external/audio/{media,albums,artists}: adds a row, e.g. to make a list long. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, _db.insert(uri.getPathSegments().get(2), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, unlike the real provider, which removes the
        // matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
