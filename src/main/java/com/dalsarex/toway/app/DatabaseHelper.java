/*
 * Opens an SQLite file in the app's external files directory and creates its four tables if they
 * are missing. It then loads the cities, regions and car-regions tables from comma-separated asset
 * files, but only while each table is empty. It also reads those tables and keeps an order
 * history. openDataBase must run first: the query methods return null until then, while the
 * history writes and clearHistory call straight into the database. Loader methods and close are
 * synchronized on the helper.
 */
package com.dalsarex.toway.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Name of the helper-managed database passed to the base class. openDataBase opens a separate
	 * file under an external path instead.
	 */
	private static String path = "database.sqlite";
	private static String TAG;

	/**
	 * Connection opened by openDataBase and used by every query and insert here, separate from the
	 * one the base class manages.
	 */
	private SQLiteDatabase dataBase;
	private Context context;
	
	public DatabaseHelper(Context context) {
		super(context, path, null, Database.DATABASE_VERSION);
		this.context = context;
		TAG = this.getClass().getSimpleName();
	}
	
	public void openDataBase() throws SQLException {
		// The directory comes from getExternalFilesDir(null), with the DEFAULT file name appended.
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/" + Database.DEFAULT;
		openDataBase(path);
	}
	
	public void openDataBase(String path) throws SQLException {
		// Creates the parent folder first, then closes any earlier connection so that reopening
		// does not leak it.
		TowayApp.createFolderPath(TowayApp.getParentFolderPath(path));
		close();

		// Creates the file if it is absent. The create statements use "if not exists", so
		// reopening an existing file leaves its data alone.
		dataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		//create database tables if not exist
		dataBase.execSQL(Queries.CREATE_CITIES_TABLE);
		dataBase.execSQL(Queries.CREATE_REGIONS_TABLE);
		dataBase.execSQL(Queries.CREATE_CAR_REGIONS_TABLE);
		dataBase.execSQL(Queries.CREATE_HISTORY_TABLE);
	}

	public synchronized void close() {
		// Closes the directly opened connection as well as the base class's own.
		if (dataBase != null) dataBase.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//create database tables if not exist
		db.execSQL(Queries.CREATE_CITIES_TABLE);
		db.execSQL(Queries.CREATE_REGIONS_TABLE);
		db.execSQL(Queries.CREATE_CAR_REGIONS_TABLE);
		db.execSQL(Queries.CREATE_HISTORY_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/*
	 * Insertion of assets. Add asset file in ASSETS and choose needed insertion
	 */
	
	//города
	public synchronized void pullCities() {
		
		try {
			// Imports only into an empty table, so repeated calls after the first successful load
			// do nothing.
			if (DatabaseUtils.queryNumEntries(dataBase, Tables.CITIES) == 0) {
				InputStream myInput = context.getAssets().open("city.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(myInput));
		        String line;
		        dataBase.beginTransaction();
		        try{
		        	while ((line = in.readLine()) != null) {
			        	// Each asset line is "id,region_id,name": for example "12,5,Name" gives
			        	// _id 12, region_id 5 and that name. A line with fewer fields throws, so
			        	// the transaction ends without being marked successful, and the whole
			        	// import is rolled back and only logged.
			        	String[] elems = line.split(",");
			        	ContentValues cv = new ContentValues();
			        	cv.put(Tables.Cities.ID_UNDERLINE, elems[0]);
			        	cv.put(Tables.Cities.REGION_ID, elems[1]);
			        	cv.put(Tables.Cities.NAME, elems[2]);
			        	dataBase.insert(Tables.CITIES, null, cv);
			        }
		        	dataBase.setTransactionSuccessful();
		        } finally{
		        	// Ends the transaction and closes the reader even on failure. Rows are
		        	// committed only if setTransactionSuccessful was reached.
		        	dataBase.endTransaction();
		        	in.close();
		        }
			}
		} catch (Exception e) {
			Log.e("DBToway", Log.getStackTraceString(e));
		}		                       
              
	}

	//регионы
	public synchronized void pullRegions() {

		try {
            if (DatabaseUtils.queryNumEntries(dataBase, Tables.REGIONS) == 0) {
            	InputStream myInput = context.getAssets().open("region.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(myInput));
		        String line;
		        dataBase.beginTransaction();
		        try{
			        while ((line = in.readLine()) != null) {
			        	// Expects lines of the form "id,name". A comma inside the name would split
			        	// it and truncate the stored name to its first part.
			        	String[] elems = line.split(",");
			        	ContentValues cv = new ContentValues();
			        	cv.put(Tables.Regions.ID_UNDERLINE, elems[0]);
			        	cv.put(Tables.Regions.NAME, elems[1]);
			        	dataBase.insert(Tables.REGIONS, null, cv);
			        }
			        dataBase.setTransactionSuccessful();
		        } finally{
		        	dataBase.endTransaction();
		        	in.close();
		        }
		    }
		} catch (Exception e) {
			Log.e("DBToway", Log.getStackTraceString(e));
		}		                       
	}

	//номера регионов машин
	public synchronized void pullCarRegions() {

		try {
            if (DatabaseUtils.queryNumEntries(dataBase, Tables.CAR_REGIONS) == 0) {
            	InputStream myInput = context.getAssets().open("car_region.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(myInput));
		        String line;
		        dataBase.beginTransaction();
		        try{
			        while ((line = in.readLine()) != null) {
			        	// Same "id,name" format as regions, stored in car_regions with the id as
			        	// the car region number.
			        	String[] elems = line.split(",");
			        	ContentValues cv = new ContentValues();
			        	cv.put(Tables.CarRegions.ID_UNDERLINE, elems[0]);
			        	cv.put(Tables.CarRegions.NAME, elems[1]);
			        	dataBase.insert(Tables.CAR_REGIONS, null, cv);
			        }
			        dataBase.setTransactionSuccessful();
		        } finally{
		        	dataBase.endTransaction();
		        	in.close();
		        }
		    }
		} catch (Exception e) {
			Log.e("DBToway", Log.getStackTraceString(e));
		}		                       
	}

	public Cursor getCities() {
		if (dataBase == null) {
			return null;
		} else {
			// An empty selection string applies no filter and returns all rows.
			return dataBase.query(Tables.CITIES, null, "", null, null, null, null);
		}
	}
	
	public Cursor getCitiesByRegion(int id) {
		if (dataBase == null) {
			return null;
		} else {
			// The region id is bound as a string argument and compared against region_id.
			return dataBase.query(Tables.CITIES, null, Tables.Cities.REGION_ID + " = ?", new String[] {id+""}, null, null, null);
		}
	}

	public Cursor getRegions() {
		if (dataBase == null) {
			return null;
		} else {
			return dataBase.query(Tables.REGIONS, null, "", null, null, null, null);
		}
	}

	public Cursor getCarRegions() {
		if (dataBase == null) {
			return null;
		} else {
			return dataBase.query(Tables.CAR_REGIONS, null, "", null, null, null, null);
		}
	}

	/**
	 * Every column except note is declared not null, so a null for any other argument makes the
	 * insert fail. date is stored in a numeric column.
	 */
	public void addOrderToHistory(String name, String phone, String from, String to, String price, String note, String order_number, long date) {
		ContentValues cv = new ContentValues();
		cv.put(Tables.History.NAME, name);
        cv.put(Tables.History.PHONE, phone);
        cv.put(Tables.History.FROM, from);
        cv.put(Tables.History.TO, to);
        cv.put(Tables.History.PRICE, price);
        cv.put(Tables.History.NOTE, note);
        cv.put(Tables.History.ORDER_NUMBER, order_number);
        cv.put(Tables.History.DATE, date);
        dataBase.insert(Tables.HISTORY, null, cv);
	}

	public Cursor getHistory() {
		if (dataBase == null) {
			return null;
		} else {
			return dataBase.query(Tables.HISTORY, null, "", null, null, null, null);
		}
	}

	public void clearHistory() {
		// A null where clause deletes every history row.
		dataBase.delete(Tables.HISTORY, null, null);
	}

	public class Database {
		/**
		 * Version passed to the base class. Raising it would trigger onUpgrade, which currently
		 * changes nothing.
		 */
		private static final int DATABASE_VERSION = 1;
		public static final String DEFAULT = "database.sqlite";
		/**
		 * A limit value of one row for queries.
		 */
		public static final String LIMIT_SINGLE = "1";
	}

	public class Tables {
		public static final String CAR_REGIONS = "car_regions";
		public static final String CITIES = "cities";
		public static final String REGIONS = "regions";
		public static final String HISTORY = "history";

		public class Cities {
			/**
			 * Each table uses "_id" as its key, the column name that Android cursor adapters
			 * require.
			 */
			public static final String ID_UNDERLINE = "_id";
			public static final String NAME = "city_name";
			public static final String REGION_ID = "region_id";
		}

		public class Regions {
			public static final String ID_UNDERLINE = "_id";
			public static final String NAME = "region_name";
		}

		public class CarRegions {
			public static final String ID_UNDERLINE = "_id";
			public static final String NAME = "car_region_name";
		}

		public class History {
			public static final String ID_UNDERLINE = "_id";
			public static final String NAME = "history_name";
			public static final String PHONE = "history_phone";
			public static final String FROM = "history_from";
			public static final String TO = "history_to";
			public static final String PRICE = "history_price";
			public static final String NOTE = "history_note";
			public static final String ORDER_NUMBER = "history_order_number";
			public static final String DATE = "history_date";
		}
	}

	public class Queries {
		// Database creation sql statement
		public static final String CREATE_CITIES_TABLE = "create table if not exists cities ("
				+ "_id integer primary key,"
				+ "region_id numeric not null,"
				+ "city_name text not null"
				+ ");";

		// Database creation sql statement
		public static final String CREATE_REGIONS_TABLE = "create table if not exists regions ("
				+ "_id integer primary key,"
				+ "region_name text not null"
				+ ");";

		// Database creation sql statement
		public static final String CREATE_CAR_REGIONS_TABLE = "create table if not exists car_regions ("
				+ "_id integer primary key,"
				+ "car_region_name text not null" 
				+ ");";

		// Database creation sql statement
		public static final String CREATE_HISTORY_TABLE = "create table if not exists history ("
				+ "_id integer primary key,"
				+ "history_name text not null,"
				+ "history_phone text not null,"
				+ "history_from text not null,"
				+ "history_to text not null,"
				+ "history_price text not null,"
				+ "history_note text,"
				+ "history_order_number text not null,"
				+ "history_date numeric not null" 
				+ ");";
	}

}
