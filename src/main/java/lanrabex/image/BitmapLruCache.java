package lanrabex.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache() {
        // The limit is measured in the units returned by sizeOf, which are kilobytes: 5 MB.
        super(5 * 1024);
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        // A 1,000,000-byte bitmap counts as 976 units, so bitmaps under 1024 bytes count as zero.
        return bitmap.getByteCount() / 1024;
    }
}
