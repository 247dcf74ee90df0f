package in.solrato.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * Stores a thumbnail as PNG bytes in thumbnail_cache under its URL, replacing an earlier row of
 * the same URL, through the database it is given.
 */
public class CommonInsertBlobThumb {

	public CommonInsertBlobThumb(Context context, String url, Bitmap bit, SQLiteDatabase db,
			ImageView view, boolean flag) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.PNG, 100, os);

		db.beginTransaction();
		try {
			db.delete("thumbnail_cache", "image_url = ?", new String[] { url });
			ContentValues values = new ContentValues();
			values.put("image_url", url);
			values.put("bitmap", os.toByteArray());
			db.insert("thumbnail_cache", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
