/*
 * Stand-in for Android's media provider (the system's part; Robolectric has none), registered for
 * the authority "media" the way the system would. Rows live in SQLite: the video, images, audio and
 * files collections share one table told apart by media_type, and the thumbnails have their own.
 * An image row's own file is served as its thumbnail; a video row's thumbnail is its first frame,
 * decoded through the FFmpeg retriever replacement and written as a PNG into the provider's cache folder.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaProvider extends ContentProvider
{
	private static final int FILES = 0, IMAGES = 1, AUDIO = 2, VIDEO = 3, THUMBS = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[][] paths = { { "file", "0" }, { "images/media", "1" }, { "audio/media", "2" }, { "video/media", "3" } };
		for (String[] p : paths) {
			MATCHER.addURI("media", "*/" + p[0], Integer.parseInt(p[1]));
			MATCHER.addURI("media", "*/" + p[0] + "/#", 100 + Integer.parseInt(p[1]));
		}
		MATCHER.addURI("media", "*/images/thumbnails", THUMBS);
		MATCHER.addURI("media", "*/video/thumbnails", THUMBS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
						+ " title TEXT, parent INTEGER, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER,"
						+ " date_modified INTEGER, latitude REAL, longitude REAL, mime_type TEXT, _size INTEGER,"
						+ " description TEXT, isprivate INTEGER, width INTEGER, height INTEGER, category TEXT,"
						+ " duration INTEGER, album TEXT, artist TEXT, media_type INTEGER)");
				db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " image_id INTEGER, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/** The table, and the selection narrowed to the collection and the row that the uri names. */
	private Object[] scope(Uri uri, String selection, String[] args)
	{
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		if (match == THUMBS) {
			return new Object[] { "thumbnails", selection, args };
		}
		if (match >= 100) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { String.valueOf(ContentUris.parseId(uri)) });
			match -= 100;
		}
		if (match != FILES) {
			selection = DatabaseUtils.concatenateWhere(selection, "media_type=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { String.valueOf(match) });
		}
		return new Object[] { "files", selection, args };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Object[] s = scope(uri, selection, selectionArgs);
		return helper.getReadableDatabase().query((String) s[0], projection, (String) s[1], (String[]) s[2], null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH || match >= 100) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		values = new ContentValues(values);
		if (match != FILES && match != THUMBS) {
			values.put("media_type", match);
		}
		long id = helper.getWritableDatabase().insert(match == THUMBS ? "thumbnails" : "files", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Object[] s = scope(uri, selection, selectionArgs);
		return helper.getWritableDatabase().delete((String) s[0], (String) s[1], (String[]) s[2]);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Object[] s = scope(uri, selection, selectionArgs);
		return helper.getWritableDatabase().update((String) s[0], values, (String) s[1], (String[]) s[2]);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * What MediaStore's getThumbnail reads: an image row's own file, or a PNG of a video row's first
	 * frame; nothing for other rows or for a video file that can't be decoded.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		int match = MATCHER.match(uri);
		if (match == 100 + IMAGES || match == 100 + VIDEO) {
			try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
				if (c.moveToFirst() && c.getString(0) != null) {
					File file = match == 100 + IMAGES ? new File(c.getString(0)) : videoThumbnail(c.getString(0), ContentUris.parseId(uri));
					if (file != null) {
						return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
					}
				}
			}
		}
		throw new FileNotFoundException("No thumbnail for " + uri);
	}

	/** The video's first frame as cache/video_thumb_<id>.png, or null when no frame decodes. */
	private File videoThumbnail(String path, long id)
	{
		FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
		Bitmap frame;
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			return null;
		} finally {
			retriever.release();
		}
		if (frame == null) {
			return null;
		}
		File file = new File(getContext().getCacheDir(), "video_thumb_" + id + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return null;
		} finally {
			frame.recycle();
		}
		return file;
	}
}
