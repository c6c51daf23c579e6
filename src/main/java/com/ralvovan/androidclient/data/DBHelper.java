/*
 * Defines the SQLite schema for the catalog data and builds it through SQLiteOpenHelper. The
 * framework calls onCreate when the database file is new and onUpgrade when the stored version is
 * lower than SCHEMA_VERSION. onCreate runs the table statements, then the index statements.
 * onUpgrade drops the tables named in TABLES and calls onCreate again. The public table names let
 * the loaders reach tables without repeating strings.
 */
package com.ralvovan.androidclient.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles normal SQLite setup, upgrades.  When upgrading from an older schema
 * version, the tables are dropped and recreated
 */
public class DBHelper extends SQLiteOpenHelper {

  public static final String APPS_TABLE = "applications";
  public static final String CATS_TABLE = "categories";
  public static final String DEVICES_TABLE = "devices";
  public static final String CHECKINS_TABLE = "checkins";
  public static final String CARRIERS_TABLE = "carriers";
  public static final String FILTERED_APPS_TABLE = "filteredapps";
  public static final String PUBS_TABLE = "publishers";
  public static final String RATINGS_TABLE = "RATINGS";
  public static final String CHART_TABLE = "chart";
  public static final String UPDATES_TABLE = "feed_updates"; // keep track of datastore timestamps

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; the threshold in
   * onUpgrade is the literal 17, not this constant.
   */
  private static final int SCHEMA_VERSION = 17;
  /**
   * IF NOT EXISTS lets onCreate run again after onUpgrade without failing on a table that was not
   * dropped, such as checkins.
   */
  private static final String CREATE_CLAUSE = "CREATE TABLE IF NOT EXISTS ";

  private static final String UPDATE_TABLE_SQL = CREATE_CLAUSE + UPDATES_TABLE + " (dbtable TEXT PRIMARY KEY, timestamp INT(8), url TEXT);";
  /**
   * Filled in stages: ApplicationLoader inserts rows, and the chart, ratings and releases loaders
   * update columns on rows matched by _id.
   */
  private static final String APPS_TABLE_SQL = CREATE_CLAUSE + APPS_TABLE + " (_id INT(8) PRIMARY KEY, category_id INT(4), name TEXT, description TEXT,   downloads INT(8), rating INT, ratings_count INT, pub_id INT, pricing INT, status INT(4),   comments_count INT, flags TEXT, lv_id INT(8), lv_name TEXT,   lv_code INT(4), lv_pubdate INT(8), package TEXT, min_sdk INT );";
  private static final String CARRIERS_TABLE_SQL = CREATE_CLAUSE + "carriers(_id INT(4) PRIMARY KEY, carrier TEXT);";
  private static final String CATS_TABLE_SQL = CREATE_CLAUSE + CATS_TABLE + "(_id INT(4) PRIMARY KEY, parent_id INT(4), count INT(4) default 0, approved INT(4) default 0, paid INT(4) default 0, free INT(4) default 0, name TEXT);";
  private static final String PUBS_TABLE_SQL = CREATE_CLAUSE + PUBS_TABLE + "(_id INT(4) PRIMARY KEY, name TEXT);";
  private static final String DEVICES_TABLE_SQL = CREATE_CLAUSE + DEVICES_TABLE + "(_id INT(4) PRIMARY KEY, devices TEXT);";
  private static final String FILTERED_APPS_SQL = CREATE_CLAUSE + FILTERED_APPS_TABLE + "(_id INT(4) PRIMARY KEY);";
  private static final String CHECKINS_TABLE_SQL = CREATE_CLAUSE + CHECKINS_TABLE + "(email TEXT PRIMARY KEY, lastcheckin INT(8), status INT, password BLOB);";

  /**
   * Drop list for onUpgrade; checkins is absent, so its rows survive an upgrade, while chart and
   * downloaded have no create statement here and are dropped if present but not recreated.
   */
  private static final String[] TABLES = {APPS_TABLE, CARRIERS_TABLE, CATS_TABLE, CHART_TABLE, DEVICES_TABLE,
      FILTERED_APPS_TABLE, PUBS_TABLE, UPDATES_TABLE, "downloaded"};

  /**
   * These have no IF NOT EXISTS and run right after their tables are created; dropping a table in
   * onUpgrade also removes its indexes.
   */
  private static final String[] INDEX_SQL = {"CREATE INDEX applvpub ON " + APPS_TABLE + "(lv_pubdate)",
      "CREATE INDEX appdown  ON " + APPS_TABLE + "(downloads)",
      "CREATE INDEX appcatid ON " + APPS_TABLE + "(category_id)",
      "CREATE INDEX catparid ON " + CATS_TABLE + "(parent_id)",
      "CREATE INDEX appcount ON " + CATS_TABLE + "(count)"};

  public DBHelper(Context context) {
    super(context, "RalvoVan", null, SCHEMA_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(APPS_TABLE_SQL);
    database.execSQL(CARRIERS_TABLE_SQL);
    database.execSQL(CATS_TABLE_SQL);
    database.execSQL(CHECKINS_TABLE_SQL);
    database.execSQL(DEVICES_TABLE_SQL);
    database.execSQL(FILTERED_APPS_SQL);
    database.execSQL(PUBS_TABLE_SQL);
    database.execSQL(UPDATE_TABLE_SQL);
    for (int i = 0; i < INDEX_SQL.length; i++) database.execSQL(INDEX_SQL[i]);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Example: stored version 15 with SCHEMA_VERSION 17 takes this branch, while any oldVersion of
    // 17 or above skips it and leaves the schema as it is.
    if (oldVersion < 17) {
      // always recreate if below v17; data in the dropped tables is lost
      for (String table : TABLES)
        database.execSQL("DROP TABLE IF EXISTS " + table);
      onCreate(database);
    }
  }
}
