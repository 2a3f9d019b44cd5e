package com.ralleZa.twstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Opens a prebuilt SQLite file read-only from DB_PATH instead of letting SQLiteOpenHelper manage a
 * schema, which is why onCreate and onUpgrade are empty.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
    //Directory holding the database file.
    public String DB_PATH="";
    public boolean copyDBNeeded = false;
    public static final String PREFS_NAME = "PrefDBVersion";
    private String ZIPDBFILE;

    private SQLiteDatabase myDataBase; 

    private SharedPreferences settings;

    /**
     * Returns one Bundle per row, keyed by column name, with every value read as a string. An
     * empty result gives an empty list. openDataBase must have run first, because myDataBase stays
     * null until then.
     */
    public ArrayList<Bundle> querybundle(String sql){
      Cursor cursor = myDataBase.rawQuery(sql,null);
      ArrayList<Bundle> ret = new ArrayList<>();
      if(cursor.moveToFirst()){
           for (int i=0; i<cursor.getCount(); i++){
               Bundle b = new Bundle();
               for(int j=0;j<cursor.getColumnCount();j++){
                   b.putString(cursor.getColumnName(j),cursor.getString(j));
               }
               ret.add(b);
               cursor.moveToNext();
          }
      }
      cursor.close();
      return ret;
    }

    public Cursor query(String sql){
      return myDataBase.rawQuery(sql,null);      
    }

    /**
     * Constructor
     * Uses the external files directory as the database path when it is available.
     * @param context
     */
	public DataBaseHelper(Context context) {

    	super(context, ApplicationBanner.ndlocalize.getString("DB_NAME"), null, 1);
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // The localized path is only the fallback. When the external files directory is available
        // it takes over, and it must end in "/" because the file name is appended directly.
        DB_PATH = ApplicationBanner.ndlocalize.getString("DB_PATH");
        File f = context.getExternalFilesDir(null);
        if(f != null){
          DB_PATH = f.getAbsolutePath() + "/";  
        }
	}	

	/**
     * Creates an empty database on the system when no database file exists yet.
     * */
    public void createDataBase() throws IOException{
    	boolean dbExist = checkDataBase();
    	if(!dbExist){
    		//By calling this method an empty database will be created into the default system path
               //of your application.
        	this.getReadableDatabase().close();
            try {
    			copyDataBase();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("dbversion", ZIPDBFILE);
                editor.commit();
    		} catch (IOException e) {
        		// A copy failure is rethrown as an Error, so callers catching the declared
        		// IOException will not see it.
        		throw new Error("Error copying database");
        	}
    	}

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){
		File dbfile = new File(DB_PATH + ApplicationBanner.ndlocalize.getString("DB_NAME"));
    	if(dbfile.exists()){
            Log.i("is file","");
    		return true;
    	} else {
            Log.i("isnt file","");
            return false;
        }
    }

    // Copying is not performed.
    private void copyDataBase() throws IOException{
    }

    /**
     * Opens read-only, so writes through query or querybundle fail. The file must already exist at
     * DB_PATH plus DB_NAME, or SQLiteDatabase raises an exception.
     */
    public void openDataBase() throws SQLException{
    	//Open the database
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH + ApplicationBanner.ndlocalize.getString("DB_NAME"), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * super.close() only closes databases the helper opened itself, so the one opened directly in
     * openDataBase is closed here first.
     */
    @Override
	public synchronized void close() {
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    super.close();
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
        @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
