package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import jp.co.bravino.Util.LogUtil;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Keeps a prebuilt database copied from the assets under DB_NAME. A copy is kept only if its
 * user_version equals DB_VERSION; otherwise it is deleted and copied again from BASE_DB_NAME.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    public static final String BASE_DB_NAME = "SipAppMgi2.db";
    public static final String DB_NAME = "SipAppMgi2Android.db";
    /**
     * Raising this makes every installed copy fail the version check on next open, so it is
     * deleted and replaced from the asset, and rows written locally are lost.
     */
    public static final int DB_VERSION = 16;
	public static final String TAG_NAME = "DBOpenHelper";

    private final Context mContext;
    private final File mDatabasePath;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DBOpenHelper(Context context) {

    	super(context, DB_NAME, null, DB_VERSION);
    	this.mContext = context;
    	this.mDatabasePath = mContext.getDatabasePath(DB_NAME);
    	// The constructor itself does the check and the copy, so creating this helper does disk
    	// I/O on the calling thread.
    	openHelperSafely(); // ここでDBが無ければコピーする
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createEmptyDataBase() throws IOException {

    	boolean dbExist = checkDataBaseExists();
    	if (!dbExist) {
    		// readableで初期化をしてからコピー
    		this.getReadableDatabase().close();
    		try {
    			copyDataBaseFromAsset();
				// コピーが終わったらvar versionもコピー先に反映する
				String databasePath = mDatabasePath.getAbsolutePath();
				SQLiteDatabase db = null;
				try {
					db = SQLiteDatabase.openDatabase(
							databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				} catch (SQLiteException e) {
					; // DB無いだけなのでcatch節はなにもしない
				}
				if (null != db) {
					// The asset keeps its own user_version. Stamping DB_VERSION here is what makes
					// checkDataBaseExists accept the copy later; without it the file would be
					// deleted and copied on every start.
					db.setVersion(DB_VERSION);
					db.close();
					db = null;
				}
    		} catch (IOException e) {
				// ハンドリングできないのでthrow
				LogUtil.e(TAG_NAME, "SQLite error copying database");
				// An Error rather than an IOException, so openHelperSafely's IOException handler
				// does not absorb it.
				throw new Error("Error copying database");
    		}
    	}

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBaseExists() {

    	// False when the file is missing, cannot be opened, or has another version.
    	boolean checkDb = false;
    	// コピー先が存在しなければfalse
		String databasePath = mDatabasePath.getAbsolutePath();
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(
					databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			; // DB無いだけなのでcatch節はなにもしない
		}
		if (null != db) {
			// コピー先のvar versionがコードで指定されたものと同じならtrue
			int var_version = 0; // デフォルトは0
			try {
				// If the read fails, the version stays 0, which never equals DB_VERSION (16), so
				// the file is treated as stale.
				var_version = db.getVersion();
			} catch(SQLiteReadOnlyDatabaseException e) {
			    // 取得に失敗、default値を使う
                LogUtil.w(TAG_NAME, e.getMessage());
			}
			if (var_version == DB_VERSION) {
				db.close();
				db = null;
				checkDb = true;
			} else {
				// 異なるなら、DBを消してcheckDb=false（コピーが走る）
				db.close();
				File file = new File(databasePath);
				// If the delete fails, the copy still overwrites the file, because
				// FileOutputStream truncates it.
				file.delete(); // 結果はみない
			}
		}
    	return checkDb;

    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBaseFromAsset() throws IOException {

    	//Open your local db as the input stream
    	InputStream mInput = mContext.getAssets().open(BASE_DB_NAME);
    	//Open the empty db as the output stream
    	OutputStream mOutput = new FileOutputStream(mDatabasePath);

    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int size;
    	while ((size = mInput.read(buffer)) > 0) {
    		mOutput.write(buffer, 0, size);
    	}

    	//Close the streams
    	mOutput.flush();
    	mOutput.close();
    	mInput.close();

    }

    public SQLiteDatabase openDataBase() throws SQLException {

    	//Open the database
    	return this.getReadableDatabase();

    }

    /**
     * dbが無ければコピー。dbがあれば何もしない。
     */
    public void openHelperSafely() {
    	// createEmptyDataBase checks again. A stale file is already deleted by this first check,
    	// so the second check reports it missing and the copy runs.
    	if (!checkDataBaseExists()) {
    		try {
    			createEmptyDataBase();
    		} catch(IOException e) {
    			LogUtil.e(TAG_NAME, "SQLite database copy error");
    			e.printStackTrace();
    		}
    	}
    }

	/**
	 * openHelperSafelyをIOスレッドで実行
	 * @param context
	 */
	public static void openHelperSafelyByIoThread(Context context) {
		// The constructor already runs openHelperSafely. The second call finds the stamped version
		// and returns unless the first copy failed. The emitted value is ignored; only completion
		// or error is logged.
		Observable.fromCallable(() -> {
			DBOpenHelper helper = new DBOpenHelper(context);
			helper.openHelperSafely();
			return Observable.empty();
		}).subscribeOn(Schedulers.io())
			.subscribe(
				n -> LogUtil.v(TAG_NAME, "openHelperSafelyByIoThread done"),
				t -> LogUtil.w(TAG_NAME, "openHelperSafelyByIoThread error: " + t)
			);
	}

	/**
	 * Left empty because the tables come only from the asset copy. A version change is handled by
	 * deleting and re-copying, not by migration.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
