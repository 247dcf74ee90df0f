/*
 * Resolves image URIs from the document picker into media-store content URIs. getUri reads the
 * file path from the media store (by document id) or the public downloads table (by numeric id).
 * fileUri2contentUri then finds that path in the external images table and builds a content URI
 * from the row's _id. URIs from other authorities, or whose lookup finds no row, come back
 * unchanged.
 */
package in.searchapp.Searchbypictures;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class UriForKitkat {
	
	// Turns a document URI from the media or downloads provider into a media-store content URI
	public static Uri getUri(Context context,DownloadManager manager, ContentResolver resolver, Uri mFullImageUri){
		Uri im = mFullImageUri;
		if ("com.android.providers.media.documents".equals(im.getAuthority())){
		    String docId = DocumentsContract.getDocumentId(im);
		    String selection = "_id=?";
		    // The document id has the form "type:row", so "image:42" gives the row id "42".
		    String[] selectionArgs = new String[] {
		            docId.split(":")[1]
		    };
		    String[] filePathColumn = { MediaStore.Images.Media.DATA };
		 
		 
		    Cursor cursor = resolver.query(
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            filePathColumn, selection, selectionArgs, null);
		 
		    if (cursor.moveToFirst()) {
		        // The DATA column holds a file path; parsing it keeps that path in getPath for the
		        // lookup in fileUri2contentUri.
		        im = Uri.parse(cursor.getString(0));
		        im = fileUri2contentUri(context, im);
		    }
		    cursor.close();
		}
		else if ("com.android.providers.downloads.documents".equals(im.getAuthority()) && TextUtils.isDigitsOnly(DocumentsContract.getDocumentId(im))) {
			String id = DocumentsContract.getDocumentId(im);	
			// Only a numeric document id names a row of public_downloads; others keep the input URI.
			Uri contentUri = ContentUris.withAppendedId( Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			 
			    Cursor cursor = resolver.query(
			    		contentUri,
			            filePathColumn, null, null, null);
			 
			    if (cursor.moveToFirst()) {
			        im = Uri.parse(cursor.getString(0));
			        im = fileUri2contentUri(context, im);
			    }
			    cursor.close();
	    }
		// A null from fileUri2contentUri falls back to the caller's original URI.
		return im == null ? mFullImageUri : im;
	}
	
	/**
	 * Matches the path against DATA with LIKE and appends the found _id to the base URI, so id 42
	 * yields ".../images/media/42"; any exception leaves the result null.
	 */
	public static Uri fileUri2contentUri(Context context, Uri fileUri) {
	      Uri    mediaUri  = null;
	      Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	      String[] proj = { "_id" };
	      String sel = MediaStore.Images.Media.DATA + " LIKE ?";
	      String[] selArgs = new String[] { fileUri.getPath() };
	      ContentResolver resolver = context.getContentResolver();
	      Cursor cur = null;
	      try {
	         cur = resolver.query(baseUri, proj, sel, selArgs, null);
	         // On an empty result getLong throws and the catch returns null.
	         cur.moveToFirst();
	         int cidx = cur.getColumnIndex(proj[0]);
	         long id = cur.getLong(cidx);
	         cur.close();
	         mediaUri = Uri.parse(baseUri.toString() + "/" + id);
	      }catch (Exception e) {
	         if (cur != null) cur.close();
	      }
	   return mediaUri;
}
}
