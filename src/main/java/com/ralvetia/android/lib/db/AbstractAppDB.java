/*
 * Wraps an SQLiteOpenHelper around a static registry of DBTable objects keyed by model class, so
 * that creation, upgrade, backup and restore are handed to each table in turn. mapTable fills the
 * registry before construction; the constructor opens the database at once, which makes
 * SQLiteOpenHelper run onCreate or onUpgrade, and then binds each registered table to this helper,
 * its database and its context. Creation and upgrade run in an AsyncTask, and mState, guarded by
 * mLock, marks that work so onOpen calls onDatabaseOpened only in the Normal state and
 * onPostExecute calls it otherwise. An upgrade gathers each table's upgrade SQL, exports data to
 * mBackupFile as a zip with one entry per table, runs the SQL, then imports the entries back in
 * one transaction.
 */
package com.ralvetia.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvetia.android.lib.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AbstractAppDB extends SQLiteOpenHelper
{		
	// ==========
	// Inner classes
	// ==========
	static enum State { Normal, Creating, Upgrading };

	/**
	 * The before callbacks come from each task's onPreExecute; the after and opened callbacks come
	 * from its onPostExecute.
	 */
	public interface Listener
	{
		void onBeforeDatabaseCreate(AbstractAppDB db);
		void onAfterDatabaseCreate(AbstractAppDB db);
		void onBeforeDatabaseUpgrade(AbstractAppDB db, int oldVersion, int newVersion);
		void onAfterDatabaseUpgrade(AbstractAppDB db, int oldVersion, int newVersion);
		void onDatabaseOpened(AbstractAppDB db);
	};

	// ==========
	// Protected members
	// ==========
	protected final String TAG;
	
	protected Context mContext;
	/**
	 * Guards mState, which is written here and in the tasks' onPostExecute and read in onOpen.
	 */
	protected final Object mLock = new Object();
	protected SQLiteDatabase mDb;
	protected final File mBackupFile;
	protected Listener mListener;
	protected State mState = State.Normal;
	
	/**
	 * Shared by every instance, so one table object per model class serves all helpers; mapping
	 * the same class again replaces the earlier table.
	 */
	protected static final HashMap<Class<?>, DBTable<?>> sTables = new HashMap<Class<?>, DBTable<?>>();
		
	/**
	 * Maps a model type to the table that stores it.
	 */
	
	@SuppressWarnings("unchecked")
	public static <T> void mapTable(Class<T> type, DBTable<T> table)
	{
		sTables.put(type, table);
	}

	// ========================================
	// Constructors
	// ========================================

	public AbstractAppDB(Context ctx, String name, int version, Listener listener, File backupFile)
	{
		super(ctx, name, null, version);

		TAG = getClass().getSimpleName();
		mContext = ctx;
		mListener = listener;
		mBackupFile = backupFile;

		try
		{
            // SQLiteOpenHelper runs onCreate or onUpgrade here when needed, then onOpen; any
            // failure is rethrown unchecked.
            mDb = getWritableDatabase(); // force onUpgrade or onCreate to be called!
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		for (Class<?> type : sTables.keySet())
		{
			DBTable<?> table = sTables.get(type);
			
			table.setItemType(type)
			     .setAppDb(this)
				 .setDb(mDb)
			     .setContext(ctx);
		}
	}

	// ========================================
	// Public
	// ========================================

	public Context getContext()
	{
		return mContext;
	}
	
	public void importDataFrom(File backupFile) throws Exception
	{
		// The -1 versions and false flag tell the tables that this import is not part of an
		// upgrade.
		importDataFrom(backupFile, false, -1, -1);
	}
	
	protected void importDataFrom(File backupFile, boolean isUpgrading, int oldVersion, int newVersion) throws Exception
	{
		ZipFile zipFile = new ZipFile(backupFile.getAbsolutePath());

		// All entries load in one transaction: if any table's import throws,
		// setTransactionSuccessful is skipped, endTransaction rolls everything back, and the
		// exception propagates after the zip is closed.
		mDb.beginTransaction();
		try 
		{
			for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				String tableName = entry.getName();
				// Entry names match table names because exportDataTo names each entry after
				// getTableName; an entry with no matching table is logged and skipped.
				DBTable<?> table = findTableByTableName(tableName);

				if (table != null)
				{
					InputStream in = zipFile.getInputStream(entry);

					try
					{
						table.importFrom(in, isUpgrading, oldVersion, newVersion);
					}
					finally
					{
						in.close();
					}
				}
				else
				{
					Log.w(TAG, String.format("No table found named '%s'", tableName));
				}
			}
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
			zipFile.close();
		}
	}

	/**
	 * Create a backup of the app database tables that need exporting and put it into a file.
	 * The format of the file isn't important, so it is zipped and proprietary,
	 * with one entry per table.
	 * @param backupFile - the file used to restore the data
	 * @throws Exception
	 */

	public void exportDataTo(File backupFile) throws Exception
	{
		exportDataTo(backupFile, false, -1, -1);
	}
	
	protected void exportDataTo(File backupFile, boolean isUpgrading, int oldVersion, int newVersion) throws Exception
	{
		// Each table is first written to a temporary file named after the table in the backup
		// file's directory.
		File parent = backupFile.getParentFile();

		if (!parent.exists() && !parent.mkdirs())
		{
			throw new Exception(String.format("%s does not exist and cannot be created.", backupFile.toString()));
		}

		ArrayList<File> backedUpFiles = new ArrayList<File>();

		for (DBTable<?> table : sTables.values())
		{
			if (table.isExportNeeded())
			{
				Log.v(TAG, String.format("Exporting table %s", table.getTableName()));
				
				File file = new File(parent, table.getTableName());
				OutputStream out = new FileOutputStream(file);

				try
				{
					// A table that declines the export has its file deleted, so it gets no zip
					// entry.
					if (!table.exportTo(out, isUpgrading, oldVersion, newVersion))
					{
						file.delete();
						Log.v(TAG, String.format("Did not export %s", table.getTableName()));
					}
					else
					{
						backedUpFiles.add(file);
						Log.v(TAG, String.format("Exported %s to %s", table.getTableName(), file.toString()));
					}
				}
				finally
				{
					out.flush();
					out.close();
				}
			}
		}

		// The zip is written only after every table is exported; for tables "notes" and "tags" it
		// holds entries "notes" and "tags", and each temporary file is deleted once copied.
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(backupFile));

		try
		{
			for (File file : backedUpFiles)
			{
				ZipEntry entry = new ZipEntry(file.getName());
				zout.putNextEntry(entry);
	
				FileInputStream fin = new FileInputStream(file);
				
				try
				{
					Streams.copy(fin, zout);
				}
				finally
				{
					fin.close();
					zout.closeEntry();
					file.delete();
				}
			}
		}
		finally
		{
			zout.flush();
			zout.close();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		mDb = db;

		synchronized (mLock)
		{
			if (mState == State.Normal && mListener != null)
			{
				mListener.onDatabaseOpened(this);
			}
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		Log.v(TAG, "onCreate()");

		mDb = db;

		synchronized (mLock)
		{
			// Set before the task starts so the onOpen that follows onCreate sees Creating and
			// leaves the opened callback to onPostExecute.
			mState = State.Creating;
		}
		
		final AbstractAppDB self = this;
		
		new AsyncTask<Void, String, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// A table whose create SQL or hook throws is logged and the rest still get
				// created; setDb is called first so onDatabaseCreate works on this database.
				for (DBTable<?> table : sTables.values())
				{
					try
					{
						for (String sql : table.getCreateTableSql(mContext))
						{
							db.execSQL(sql);
						}
						table.setDb(db).onDatabaseCreate(mContext);
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				synchronized (mLock)
				{
					mState = State.Normal;
				}
				if (mListener != null)
				{
					mListener.onAfterDatabaseCreate(self);
					mListener.onDatabaseOpened(self);
				}
			}
			
			@Override
			protected void onPreExecute()
			{
				if (mListener != null)
				{
					mListener.onBeforeDatabaseCreate(self);
				}
			}
			@Override
			protected void onProgressUpdate(String... values)
			{
				super.onProgressUpdate(values);
			}
		}.execute();
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Log.v(TAG, "onUpgrade(): oldVersion=" + oldVersion + " newVersion=" + newVersion);

		synchronized (mLock)
		{
			mState = State.Upgrading;
		}

		mDb = db;

		final AbstractAppDB self = this;
		
		new AsyncTask<Void, String, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{	
				// Each table is handed the database and gives its upgrade SQL before the export:
				// giving it is where a table that takes no part in the upgrade turns its export off.
				HashMap<DBTable<?>, String[]> upgradeSql = new HashMap<DBTable<?>, String[]>();

				for (DBTable<?> table : sTables.values())
				{
					try
					{
						// A table whose SQL call throws gets no map entry and is skipped in the
						// upgrade loop below.
						upgradeSql.put(table, table.setDb(db).getUpgradeTableSql(mContext, oldVersion, newVersion));
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage(), ex);
					}
				}

				boolean backup = true;
				
				try
				{
					// If the export fails the upgrade SQL still runs, but nothing is restored
					// afterwards.
					exportDataTo(mBackupFile, true, oldVersion, newVersion);
				}
				catch (Exception ex)
				{
					Log.e(TAG, ex.getMessage(), ex);
					backup = false;
				}
				
				// run each table's upgrade sql, then restore the backed-up data.
				
				for (DBTable<?> table : sTables.values())
				{
					// A table whose SQL could not be had was logged above.
					if (!upgradeSql.containsKey(table))
					{
						continue;
					}
					try
					{	
						// Each table runs its before hook, its SQL in order, then its after hook;
						// an exception stops that table only.
						table.onBeforeDatabaseUpgrade(mContext, oldVersion, newVersion);

						for (String sql : upgradeSql.get(table))
						{
							Log.v(TAG, String.format("Exec sql: %s", sql));
							db.execSQL(sql);
						}
						table.setDb(db).onAfterDatabaseUpgrade(mContext, oldVersion, newVersion);
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage(), ex);
					}
				}

				if (backup)
				{
					try
					{
						// The restore tells the tables of the upgrade and its versions, as the
						// export did.
						importDataFrom(mBackupFile, true, oldVersion, newVersion);
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				synchronized (mLock)
				{
					mState = State.Normal;
				}
				if (mListener != null)
				{
					mListener.onAfterDatabaseUpgrade(self, oldVersion, newVersion);
					mListener.onDatabaseOpened(self);
				}
			}
			
			@Override
			protected void onPreExecute()
			{
				if (mListener != null)
				{
					mListener.onBeforeDatabaseUpgrade(self, oldVersion, newVersion);
				}
			}
		}.execute();
	}
	
	@Override
	public synchronized void close()
	{
		super.close();
		// Besides the helper's own close, the held database and every registered table are closed.
		mDb.close();
		
		for (DBTable<?> table : sTables.values())
		{
			table.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T, V extends DBTable<T>> V getTable(Class<T> type)
	{
		// The caller chooses V, so a mismatched table type surfaces as a ClassCastException where
		// the result is assigned; a found table is rebound to this instance because table objects
		// are shared.
		V table = (V) sTables.get(type);

		if (table != null)
		{
			table.setItemType(type)
			     .setAppDb(this)
			     .setDb(mDb)
			     .setContext(mContext);
		}

		return table;
	}

	public DBTable<?> findTableByTableName(String tableName)
	{
		DBTable<?> table = null;

		// Linear search returning the first table whose name matches, or null when none does.
		for (DBTable<?> t : sTables.values())
		{
			if (t.getTableName().equals(tableName))
			{
				table = t;
				break;
			}
		}

		return table;
	}
	
	public boolean onExternalTablePreDeleteItem(Object item)
	{
		// Returns true only if every table's onExternalPreDeleteItem returns true, stopping at the
		// first false; an empty registry gives true.
		boolean deny = true;
		
		for (DBTable<?> table : sTables.values())
		{
			if (!table.onExternalPreDeleteItem(item))
			{
				deny = false;
				break;
			}
		}
		
		return deny;
	}
	
	public boolean onExternalTablePreDeleteAll(Class<?> itemType)
	{
		// Same rule as the item check: true only when every table's onExternalPreDeleteAll returns
		// true for this type.
		boolean deny = true;
		
		for (DBTable<?> table : sTables.values())
		{
			if (!table.onExternalPreDeleteAll(itemType))
			{
				deny = false;
				break;
			}
		}
		
		return deny;
	}
}
