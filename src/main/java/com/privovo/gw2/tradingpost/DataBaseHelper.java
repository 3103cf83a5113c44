package com.privovo.gw2.tradingpost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The item database: id, name, restriction level, rarity and icon URL of each tradeable item,
 * loaded from assets/items.txt (tab separated, # starts a comment) when the database is created.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "items.db";
	private static final String ITEMS_FILE = "items.txt";
	private final Context mContext;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, name TEXT, level INTEGER, rarity INTEGER, img TEXT)");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open(ITEMS_FILE), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().length() == 0) continue;
				String[] f = line.split("\t");
				ContentValues values = new ContentValues();
				values.put("_id", Integer.valueOf(f[0]));
				values.put("name", f[1]);
				values.put("level", Integer.valueOf(f[2]));
				values.put("rarity", Integer.valueOf(f[3]));
				values.put("img", f[4]);
				db.insert("items", null, values);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot load " + ITEMS_FILE, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openDataBase() {
		getReadableDatabase();
	}

	/**
	 * The items whose name starts with typed, or contains it anywhere in wildcard mode, ignoring
	 * case, ordered by name.
	 */
	public Cursor getMatchingNames(String typed, boolean wildcard) {
		String pattern = (wildcard ? "%" : "") + typed + "%";
		return getReadableDatabase().query("items", new String[] { "_id", "name", "level", "rarity", "img" },
				"name LIKE ?", new String[] { pattern }, null, null, "name COLLATE NOCASE");
	}

	public String getImageURL(int data_id) {
		Cursor c = getReadableDatabase().rawQuery("SELECT img FROM items WHERE _id = ?",
				new String[] { Integer.toString(data_id) });
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}
}
