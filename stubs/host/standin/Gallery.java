// Stands in for the phone's media store (the "media" provider behind MediaStore): an item inserted is a file under <standin dir>/gallery; logged when added, and when saved (IS_PENDING back to 0); opened again by its content Uri (openFile).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the media provider by keeping each item only as its inserted columns plus a file
 * named by its id. Unlike the platform's media provider, query always returns null here rather
 * than a Cursor over matching rows, and update and delete ignore their selection and arguments.
 */
public class Gallery extends ContentProvider {
    private final Map<Long, ContentValues> items = new HashMap<>();
    private long next = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        items.put(id, new ContentValues(values));
        Uri item = ContentUris.withAppendedId(uri, id);
        // the app writes the item through ContentResolver.openOutputStream (Robolectric's resolver takes the stream from here)
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                file(id).getParentFile().mkdirs();
                return new FileOutputStream(file(id));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        if (!Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) log("added", id);
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues v = items.get(ContentUris.parseId(uri));
        if (v == null) return 0;
        v.putAll(values);
        if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) log("saved", ContentUris.parseId(uri));
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        file(ContentUris.parseId(uri)).delete();
        return items.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!items.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues v = items.get(ContentUris.parseId(uri));
        return v == null ? null : v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    private File file(long id) {
        return new File(Servers.defaultDir(), "gallery/" + id);
    }

    private void log(String what, long id) {
        ContentValues v = items.get(id);
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) != null ? v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) : v.getAsString(MediaStore.MediaColumns.TITLE);
        System.out.println("[gallery] " + what + " " + name + " (" + v.getAsString(MediaStore.MediaColumns.MIME_TYPE) + ", " + file(id).length() + " bytes) as " + file(id));
    }
}
