/*
 * Opens a SQLite database named after the app package at schema version 1. On first creation it
 * makes two tables that pair an image URL with bitmap bytes, one for full images and one for
 * thumbnails.
 */
package in.searchapp.Searchbypictures;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;

public class DatabaseHelper extends SQLiteOpenHelper implements Serializable{
	private static final String LOG_TAG = "DatabaseHelper";
	
	private static final String TABLE_FILE_NAME = "in.searchapp.Searchbypictures";
	
	public DatabaseHelper(Context context){
		super(context, TABLE_FILE_NAME, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		Log.d(LOG_TAG, "onCreate");
		// Neither table has a key or unique constraint, so the same URL can be stored more than
		// once.
		db.execSQL("create table image_cache (image_url text, bitmap blob);");
		db.execSQL("create table thumbnail_cache (image_url text, bitmap blob);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
}
