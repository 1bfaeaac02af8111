/*
 * Stores Shoutcast stations in the local SQLite table shoutcast_stations, where favorite (0 or 1)
 * and last_listen_date (milliseconds as text, or NULL) drive the favorites and recent lists. Each
 * public method that queries or updates opens its own connection through getDB and closes it in a
 * finally block, so callers never hold a connection. addStation upserts by tune_url, and the
 * remove methods clear a column instead of deleting rows. List queries return null rather than an
 * empty array, and errors are logged and turned into false or null.
 */
package com.motorola.cmp.radio.shoutcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.motorola.cmp.common.db.AndroidDBManagerHelper;
import com.pelvazo.common.db.DatabaseManager;
import com.pelvazo.common.model.ShoutCastStation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShoutCastData {
	private final static String DATABASE_NAME = "shoutcast";
	private final static int DATABASE_VERSION = 1;

	public final static int KEY_UNLABELED_ALBUM_ID = -2001;
	public final static int KEY_UNLABELED_ARTIST_ID = -2002;
	
	
	/**
	 * Builds a new DatabaseManager on each call, and readonly selects a read-only connection. The
	 * caller owns the result and must close it, and every caller here checks it for null.
	 */
	public static SQLiteDatabase getDB(Context ctx, boolean readonly) {
		
		DatabaseManager dbMgmt = new DatabaseManager(ctx, DATABASE_NAME, null, DATABASE_VERSION, new AndroidDBManagerHelper(ctx));
		SQLiteDatabase db = dbMgmt.getDatabase(readonly);
		return db;
	}

	/**
	 * Returns the station_id of the first row whose tune_url equals station.tune_url, or -1 when
	 * db is null or no row matches; callers treat any negative value as "not stored".
	 */
	private static int getStationId(SQLiteDatabase db, ShoutCastStation station) {
		// find station id by tune url
		int station_id = -1;
		if (db == null) {
			return station_id;
		}

		Cursor c = db.rawQuery("SELECT * FROM shoutcast_stations WHERE tune_url=?", new String[] { station.tune_url });
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					station_id = c.getInt(c
							.getColumnIndexOrThrow("station_id"));
				}
			} finally {
				c.close();
			}
		}
		return station_id;
	}

	/**
	 * Same lookup keyed on name; if several rows share a name, the first row returned wins.
	 */
	private static int getStationIdByName(SQLiteDatabase db, String stationName) {
		// find station id by name
		int station_id = -1;
		if (db == null) {
			return station_id;
		}

		Cursor c = db.rawQuery("SELECT * FROM shoutcast_stations WHERE name=?", new String[] { stationName });
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					station_id = c.getInt(c
							.getColumnIndexOrThrow("station_id"));
				}
			} finally {
				c.close();
			}
		}
		return station_id;
	}
	
	
	/**
	 * Upserts by tune_url. On an existing row, favorite=true sets favorite=1 but favorite=false
	 * leaves the flag as it is, so this method can mark a favorite but never unmark one. Returns
	 * false if the database could not be opened or any step threw.
	 */
	public static boolean addStation(Context ctx, ShoutCastStation station,
			boolean favorite, boolean listened_to) {
		SQLiteDatabase db = getDB(ctx, false);

		if (db == null) {
			return false;
		} else {
			try {
				int station_id = getStationId(db, station);
				if (station_id >= 0) {
					// update station - set "favorite" if need be, set
					// last_listen_date
					String sql = "UPDATE shoutcast_stations SET ";
					if (favorite) {
						sql += "favorite=1,";
					}
					if (listened_to) {
						// The timestamp is written as a quoted millisecond string, matching the
						// String value the insert branch stores.
						sql += "last_listen_date"
								+ "='"
								+ Calendar.getInstance().getTimeInMillis()
								+ "'";
					}
					// remove trailing ,
					if (sql.charAt(sql.length() - 1) == ',') {
						sql = sql.substring(0, sql.length() - 1);
					}
					sql += " WHERE station_id="
							+ station_id;
					db.execSQL(sql);
				} else {
					// create new station
					final ContentValues vals = new ContentValues();
					vals.put("sc_id", station.id);
					vals.put("name", station.name);
					vals.put("mime_type", station.mimeType);
					vals.put("bitrate", station.bitrate);
					vals.put("genre", station.genre);
					vals.put("tune_url", station.tune_url);
					vals.put("favorite", (favorite) ? 1 : 0);
					if (listened_to) {
						vals.put("last_listen_date",
								String.valueOf(Calendar.getInstance()
										.getTimeInMillis()));
					} else {
						vals.put("last_listen_date", (String) null);
					}
					db.insert("shoutcast_stations", null, vals);
				}
				return true;
			} catch (Exception e) {
				Log.e("Pelvazo", "Exception on adding station", e);
				return false;
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns rows with favorite=1, newest listen first, and in SQLite NULL dates sort last under
	 * DESC. Returns null when the database is unavailable, nothing matches, or the query failed
	 * before any row was read; a failure partway through returns the rows read so far.
	 */
	public static ShoutCastStation[] getFavorites(Context ctx) {
		SQLiteDatabase db = getDB(ctx, true);

		if (db == null) {
			return null;
		}

		List<ShoutCastStation> stations = new ArrayList<ShoutCastStation>();
		Cursor c = null;
		String sql = "SELECT * FROM shoutcast_stations";
		sql += " WHERE favorite = 1";
		sql += " ORDER BY last_listen_date DESC";
		try {
			c = db.rawQuery(sql, null);
			if ((c != null) && c.moveToFirst()) {
				do {
					ShoutCastStation station = new ShoutCastStation(c);
					stations.add(station);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Pelvazo", "Exception in getFavorites", e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();

		}
		return (stations.size() > 0) ? stations
				.toArray(new ShoutCastStation[stations.size()]) : null;
	}

	/**
	 * Compares each favorite's name to songName exactly and case-sensitively, and opens the
	 * database through getFavorites on every call.
	 */
	public static boolean isFavorite(Context context, String songName) {
		if (songName == null) {
			return false;
		}

		ShoutCastStation[] favorites = getFavorites(context);
		if (favorites != null) {
			for (ShoutCastStation s : favorites) {
				if (s.name.equals(songName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns at most 25 rows with a non-null last_listen_date, newest first, with the same
	 * null-instead-of-empty rule as getFavorites.
	 */
	public static ShoutCastStation[] getRecent(Context ctx) {
		SQLiteDatabase db = getDB(ctx, true);

		if (db == null) {
			return null;
		}

		List<ShoutCastStation> stations = new ArrayList<ShoutCastStation>();
		Cursor c = null;
		String sql = "SELECT * FROM shoutcast_stations";
		sql += " WHERE last_listen_date NOT NULL";
		sql += " ORDER BY last_listen_date DESC";
		sql += " LIMIT 25";
		try {
			c = db.rawQuery(sql, null);
			if ((c != null) && c.moveToFirst()) {
				do {
					ShoutCastStation station = new ShoutCastStation(c);
					stations.add(station);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Pelvazo", "Exception in getRecent", e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return (stations.size() > 0) ? stations
				.toArray(new ShoutCastStation[stations.size()]) : null;
	}

	/**
	 * station_id is concatenated into the SQL. The loop keeps overwriting station, so if several
	 * rows matched, the last one read would be returned; null means not found or failed.
	 */
	public static ShoutCastStation getStationById(Context ctx, int station_id) {
		SQLiteDatabase db = getDB(ctx, true);

		if (db == null) {
			return null;
		}

		ShoutCastStation station = null;
		Cursor c = null;
		String sql = "SELECT * FROM shoutcast_stations";
		sql += " WHERE station_id = " + station_id;
		sql += " ORDER BY last_listen_date DESC";
		try {
			c = db.rawQuery(sql, null);
			if ((c != null) && c.moveToFirst()) {
				do {
					station = new ShoutCastStation(c);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Pelvazo", "Exception in getStationById", e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return station;
	}

	/**
	 * Setting last_listen_date to NULL drops the station from getRecent but keeps its row and
	 * favorite flag; a station with no tune_url match is left alone.
	 */
	public static void removeFromRecent(Context ctx, ShoutCastStation station) {
		SQLiteDatabase db = getDB(ctx, false);

		if (db == null) {
			return;
		} else {
			try {
				final int station_id = getStationId(db, station);
				if (station_id < 0) {
					return;
				}
				String sql = "UPDATE shoutcast_stations"
						+ " SET last_listen_date"
						+ " = NULL WHERE station_id=" + station_id;
				db.execSQL(sql);
				return;
			} catch (Exception e) {
				Log.e("Pelvazo", "Exception in removeFromRecent", e);
				return;
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Looks the station up by name rather than tune_url, and returns false when the database is
	 * unavailable, the name is not found, or the update throws.
	 */
	public static boolean removeFromFavorites(Context ctx, String stationName) {
		SQLiteDatabase db = getDB(ctx, false);

		if (db == null) {
			return false;
		} else {
			try {
				final int station_id = getStationIdByName(db, stationName);
				if (station_id < 0) {
					return false;
				}
				String sql = "UPDATE shoutcast_stations"
						+ " SET favorite = 0 WHERE station_id=" + station_id;
				db.execSQL(sql);
				return true;
			} catch (Exception e) {
				Log.e("Pelvazo", "Exception in removeFromFavorites", e);
				return false;
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Same update, but the station is found by tune_url and no result is reported;
	 * FavoritesListActivity uses this overload.
	 */
	public static void removeFromFavorites(Context ctx, ShoutCastStation station) {
		SQLiteDatabase db = getDB(ctx, false);

		if (db == null) {
			return;
		} else {
			try {
				final int station_id = getStationId(db, station);
				if (station_id < 0) {
					return;
				}
				String sql = "UPDATE shoutcast_stations"
						+ " SET favorite = 0 WHERE station_id=" + station_id;
				db.execSQL(sql);
				return;
			} catch (Exception e) {
				Log.e("Pelvazo", "Exception in removeFromFavorites", e);
				return;
			} finally {
				db.close();
			}
		}
	}

}
