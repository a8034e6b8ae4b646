/*
 * Copies a bundled SQLite file from the app assets into a folder whose location depends on the SDK
 * level. It then records that file in the Databases table of the Databases.db file in the same
 * folder, and writes the external-storage root path into the setting table. Setup runs through
 * initDataBase from the constructor. A static ready flag means only the first instance in the
 * process does the work, unless resetDataBase forces it to run again. After setup, openDataBase
 * opens the copied file by path, and the SQLiteOpenHelper callbacks are left empty.
 */
package com.brabetor.plugins.fileDown.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelp extends SQLiteOpenHelper {

	private static String DB_NAME = "dm"; // the name of database
	private static String LOCALDBNAME = "dm"; // the name of the bundled database asset
	private static String DBFILENAME = "dm";
	/**
	 * Stays null until setStorage runs. It ends with a slash, and file paths are built by
	 * appending to it.
	 */
	private static String DB_PATH = null;
	/**
	 * Holds only the most recent handle from openDataBase. Each call overwrites it, and close()
	 * closes only that one.
	 */
	private static SQLiteDatabase myDataBase;
    public static int sdkVersion;
    private Cursor cursor;
	/**
	 * Static, so it is shared by all instances. reset_db, by contrast, belongs to each instance.
	 */
	private static boolean ready = false;
	private String DB_LOCALPATH = "www/content/";
	private boolean reset_db = false;
	private final Context myContext;

	public DataBaseHelp(Context context) {
		// The helper's own name and version 1 are passed to the parent class. Data access goes
		// through openDataBase instead.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
        this.initDataBase();
	}

    public void initDataBase(){
		if(!ready || reset_db == true) {
			// get the application package name
			String db_path = myContext.getPackageName();

            sdkVersion = Build.VERSION.SDK_INT;
            // set db name
			setDbName();
			setStorage(db_path);

            this.createDataBase();
			this.initSetting();
			ready = true;
		}
    }
    
	public void resetDataBase(){
		reset_db = true;
		this.initDataBase();
	}

	public void createDataBase() {
		try {
			boolean dbExist = dataBaseIsExists();
			// reset_db is cleared after the copy so that later checks stop forcing a recopy.
			if (!dbExist || reset_db == true) {
				copyDataBase(DB_LOCALPATH + LOCALDBNAME,DB_PATH + "file__0/" + DBFILENAME);
				reset_db = false;
                if(sdkVersion >= 19) {
                    activateDataBase19();
                }else{
                    activateDataBase();
                }
			}
		} catch (Exception e) {
			// Only the message is kept. The original exception from the copy or the registration
			// is dropped.
			throw new RuntimeException("创建数据库失败");
		}
	}

	public void activateDataBase() throws SQLException {
        String myPath = "";
		SQLiteDatabase db;
		try{
			myPath = DB_PATH + "Databases.db";
			db  = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		}catch(SQLiteException e){
			throw new RuntimeException( myPath + "：文件不存在");
		}
		if (db != null) {
			cursor = db.rawQuery("SELECT guid FROM Databases WHERE name = '" + DB_NAME + "'", null);
			// An existing entry for DB_NAME is updated rather than duplicated. Otherwise a new
			// entry is inserted.
			if (cursor.getCount() > 0) {
				db.execSQL("UPDATE Databases SET path = '" + DBFILENAME + "' WHERE name = '" + DB_NAME + "'");
			}else{
				db.execSQL("INSERT INTO Databases (origin, name, displayName, estimatedSize, path) VALUES ('file__0', '" + DB_NAME + "', 'exampleapp Database', 1048576, '" + DBFILENAME + "' )");
			}
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

    public void activateDataBase19() throws SQLException {
        String myPath = "";
        SQLiteDatabase db;
        try{
            myPath = DB_PATH + "Databases.db";
            db  = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }catch(SQLiteException e){
            throw new RuntimeException( myPath + "：文件不存在");
        }
        if (db != null) {
            cursor = db.rawQuery("SELECT name FROM Databases WHERE name = '" + DB_NAME + "'", null);
            // Same update-or-insert as activateDataBase, using the column set of the registry
            // table checked for SDK 19 and above.
            if (cursor.getCount() > 0) {
                db.execSQL("UPDATE Databases SET id = 2 WHERE name = '" + DB_NAME + "'");
            }else{
                db.execSQL("INSERT INTO Databases (id, origin, name, description, estimated_size) VALUES (2, 'file__0', '" + DB_NAME + "', 'exampleapp Database', 1048576)");
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

	private void setDbName(){
        // Android4.4及以上,数据库文件名是2
		if(sdkVersion >= 19) {
			DBFILENAME = "2";
		}
	}

	public void setStorage(String db_path){
		if(sdkVersion >= 19) {
			// For example, the package com.x on SDK 19 gives
			// /data/data/com.x/app_webview/databases/, and the file is then stored at …/file__0/2.
			DB_PATH = "/data/data/" + db_path + "/app_webview/databases/";
		}else {
			DB_PATH = "/data/data/" + db_path + "/app_database/";
		}
	}

	public void copyDataBase(String from,String to) {
		InputStream myInput = null;
		OutputStream myOutput = null;
 		try {
			myInput = myContext.getAssets().open(from);
			// On a fresh install the WebView has not made the origin folder yet.
			new File(to).getParentFile().mkdirs();
			myOutput = new FileOutputStream(to);

			byte[] buffer = new byte[1024];
			int length;
			// Copies in chunks of 1024 bytes until read reports no more data.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
 		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// Close the streams
				if (myInput != null) {
					myInput.close();
				}
				if (myOutput != null) {
					myOutput.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean dataBaseIsExists() {
		File dbFile = new File(DB_PATH + "file__0/" + DBFILENAME);
		return dbFile.exists();
	}

	public synchronized SQLiteDatabase openDataBase(int openFlags) {
		// Opens a new handle on every call. The caller owns it and must close it.
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH + "file__0/" + DBFILENAME, null, openFlags);
		return myDataBase;
	}

    public void initSetting() {
        SQLiteDatabase db = null;
        try {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/exampleapp";
            db = openDataBase(SQLiteDatabase.OPEN_READWRITE);
            // The delete comes before the insert, so the setting table keeps a single row, and
            // BaseDAO.getRootPath reads exactly this path.
            db.execSQL("delete from setting");
            db.execSQL("insert into setting(root_path) values(?)", new String[]{rootPath});
            /* 在根目录下创建.nomedia文件 */
            File nomedia = new File(rootPath + "/.nomedia");
            // The parent folders are made first, because createNewFile fails if the folder does
            // not exist.
            if (!nomedia.exists()) {
                if (!nomedia.getParentFile().exists()) {
                    nomedia.getParentFile().mkdirs();
                }
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
	
	@Override
	public synchronized void close() {
		// Closes only the last handle that openDataBase stored.
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	
	}

}
