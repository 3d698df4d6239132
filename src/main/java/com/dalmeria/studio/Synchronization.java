/*
 * Pulls a change feed from a server URL and applies it to local SQLite models, then reports the
 * outcome to a listener. execute builds the request from the last stored sync time, parses the XML
 * into SynchronizationTable and SynchronizationRecord objects, applies them through the SQLModel
 * registered for each table name, and stores the server's new sync time. Errors are recorded in
 * mException and mPostTrigger and are not thrown. postExecute then turns mPostTrigger into exactly
 * one listener callback. Subclasses supply the feed URL and the models.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode {

	/**
	 * Fallback sync time when none is stored; it is 14 digits, so it passes execute's format
	 * check.
	 */
	public static final String DEFAULT_TIME = "19700101000000";
	public static final String SHARED_KEY_LAST_UPDATE = "sync_time";

	private final Context mContext;
	
	private String mDataMessage;
	private XMLNode mDataRoot;
	private XMLNode mDataMeta;
	private XMLNode mDataAppversion;
	/**
	 * Stays -1 until the feed's change count has been read; execute returns true only once this
	 * has been set.
	 */
	private int mTotalRecords = -1;
	private SyncListener mSyncListener;
	/**
	 * When non-null it replaces the stored time for the request; setForceTime only ever sets it
	 * back to null.
	 */
	private String mForceTime = null;
	/**
	 * Names the outcome that postExecute reports; null means success.
	 */
	private String mPostTrigger;
	private Exception mException;

	/**
	 * Models keyed by table name, so feed tables can be matched to their handler by name.
	 */
	private final HashMap<String, SQLModel> mTableModels = new HashMap<String, SQLModel>();
	private final ArrayList<SynchronizationTable> mTables = new ArrayList<Synchronization.SynchronizationTable>();

	public Synchronization(Context context) {
		
		mSyncListener = null;
		mContext = context;
		
		// defineUsedModels runs inside this constructor, before any subclass field initializers.
		// If two models share a table name, the later one replaces the earlier.
		for (SQLModel model : defineUsedModels(context)) {
			mTableModels.put(model.table, model);
		}
		
	}
	
	protected abstract String defineURL();
	protected abstract SQLModel[] defineUsedModels(Context context);

	/**
	 * Reuses the listener from the last execute; before any execute it is null, so no callbacks
	 * fire.
	 */
	public boolean retry() {
		return execute(mSyncListener);
	}
	
	public boolean execute(SyncListener sl) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mSyncListener = sl;
		// Reset so the run returns false unless it gets far enough to read the change count, and
		// applies and reports only this run's feed.
		mTotalRecords = -1;
		mTables.clear();
		mPostTrigger = null;
		mException = null;
		
		try {

			String time = mForceTime == null ? settings.getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME) : mForceTime;
			// Only digits are kept, so a time written with dashes, spaces and colons still works;
			// the result must then be exactly 14 digits.
			time = time.replaceAll("[^0-9]", "");
			if (! time.matches("^[0-9]{14}")) throw new Exception("Supplied time is not in the valid format");

			String requestURL = defineURL() + "/time:" + time;
			XMLNode complete;
			try {
				complete = RemoteContent.readXML(requestURL);
			} catch (IOException e) {
				mException = e;
				mPostTrigger = "NetworkException";
				return false;
			}
			Global.debug("Synchronization: " + requestURL, Global.INFO);

			// readBasic either returns true or throws, so this block runs whenever the feed's root
			// and meta were read without error.
			if (readBasic(complete)) {

				// The server's time replaces the request time and is stored at the end, so the
				// next run asks only for changes after it.
				time = mDataRoot.read("sync/time");
				Global.debug("    Synchronized at: " + time, Global.INFO);

				mTotalRecords = mDataRoot.readAsInt("sync/changes");
				Global.debug("    Total records: " + mTotalRecords, Global.INFO);
				
				mDataMessage = mDataRoot.read("message");
				if (mDataMessage == null || mDataMessage.equals("")) {
					Global.debug("    No message from the feed", Global.INFO);
				} else {
					Global.debug("    Message: " + mDataMessage, Global.INFO);
				}
				
				ArrayList<XMLNode> tables = mDataRoot.getChildren("sync/data/table");
				for (XMLNode table : tables) {
					mTables.add(new SynchronizationTable(table.read("name"), table.readAsInt("cache"), table.getChildren("records/record")));
				}
				Global.debug("-------------------", Global.INFO);

				// The changes are applied before the new time is saved. If apply throws, the time
				// is not advanced and the same changes are requested again on the next run.
				apply();

				settings.edit().putString(SHARED_KEY_LAST_UPDATE, time).commit();

			}
		
		} catch (MetaErrorException e) {
			
			mException = e;
			mPostTrigger = "MetaErrorException";
		
		} catch (AppVersionException e) {
			
			mPostTrigger = "AppVersionException";
			mException = e;
			
		} catch (Exception e) {
			mException = e;
			mPostTrigger = "UnknownException";
			
			Log.e("Synchronization", e.toString() + ": " + e.getMessage());
			e.printStackTrace();
		
		} finally {
			
			postExecute();
		
		}
		
		// If a later step throws after the change count was read, this still returns true while
		// the listener gets the error callback.
		return mTotalRecords > -1;
		
	}

	public void setForceTime() {
		mForceTime = null;
	}
	
	/**
	 * Reads from the meta node of the most recent feed.
	 */
	public String getMeta(String tagName) {
		return mDataMeta.read(tagName);
	}

	/**
	 * Stores root, meta and appversion in fields that postExecute reads later. An error tag in
	 * meta aborts the run with its code.
	 */
	private boolean readBasic(XMLNode complete) throws NullPointerException, Synchronization.MetaErrorException, Synchronization.AppVersionException {
		
		mDataRoot = complete.getChild("root");
		mDataMeta = mDataRoot.getChild("meta");
		
		if (mDataMeta.read("error") != null) {
			
			throw new MetaErrorException(mDataMeta.readAsInt("error"));
			
		}

		try {

			mDataAppversion = mDataRoot.getChild("appversion");
			// Compares the feed's version number with the installed versionCode. For example, a
			// feed at 12 against 10 installed throws when force is above 0. Otherwise it only
			// marks the run, so the sync still applies.
			if (mDataAppversion.readAsInt("number") > mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode) {
				
				boolean force = mDataAppversion.readAsInt("force") > 0;
				
				if (force) {
					throw new AppVersionException(mDataAppversion.readAsInt("number"), mDataAppversion.read("message"));
				} else {
					// The sync still applies, but postExecute will call onAppversionMismatch
					// instead of onSuccess.
					mPostTrigger = "AppVersionException";
				}
				
			}

		} catch (PackageManager.NameNotFoundException e) {
			
			// If the package lookup fails, the version check is skipped and the sync goes on.
			e.printStackTrace();
		}
		
		return true;
		
	}

	private void apply() throws InvalidKeyException, IOException {
		
		String tableName;
		SQLModel tableModel;
		Integer totalSynced;
		for (int i = 0; i < mTables.size(); i ++) {

			SynchronizationTable table = mTables.get(i);
			tableName = table.getName();
			// Tables with no registered model are logged and skipped; their records are not
			// applied.
			tableModel = mTableModels.get(tableName);
			
			if (tableModel != null) {
				
				totalSynced = table.synchronize(tableModel);
				// The count covers every record in the table, deletes included.
				if (totalSynced != null) Log.v("Synchronization", "Table `" + tableName + "` synchronized a total of " + totalSynced + " records.");

			} else {
				Log.w("Synchronization", "Model handler for table `" + tableName + "` not found.");
			}
			
		}
		
	}

	/**
	 * The returned value is not used by execute.
	 */
	private boolean postExecute() {
		
		if (mSyncListener != null) {
			
			if (mPostTrigger == null) {
				
				mSyncListener.onSuccess(mContext, mDataMessage, mTotalRecords);
			
			} else if (mPostTrigger.equals("NetworkException")) {
				
				mSyncListener.onNetworkError(mContext);
				return false;
			
			} else if (mPostTrigger.equals("UnknownException")) {
				
				mSyncListener.onUnknownException(mContext, mException);
				return false;
			
			} else if (mPostTrigger.equals("MetaErrorException")) {
				
				// The code is read again from meta instead of from the exception.
				mSyncListener.onMetaError(mContext, mDataMeta.readAsInt("error"), mException);
				return false;
			
			} else if (mPostTrigger.equals("AppVersionException")) {
				
				// For a non-forced mismatch, mException is null, since nothing was thrown.
				mSyncListener.onAppversionMismatch(mContext, mDataAppversion.readAsInt("number"), mDataAppversion.read("message"), mDataAppversion.readAsInt("force") > 0, mException);
				return false;
			
			} else {

				mSyncListener.onFinally(mContext);
			
			}
			
		}
		
		return true;
		
	}
	
	public String getMessage() {
		return mDataMessage != null ? mDataMessage : "";
	}

	/**
	 * Returns the internal list, which the next execute clears and refills.
	 */
	public ArrayList<SynchronizationTable> getTables() {
		return mTables;
	}

	/**
	 * Removing the key makes the next execute request from DEFAULT_TIME.
	 */
	public static void resetTime(Context context) {
		Log.w("SYNCHRONIZATION", "Time has been reseted!");
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().remove(SHARED_KEY_LAST_UPDATE).commit();
	}

	public static boolean hasBeenCompletedAtLeastOnce(Context context) {
		
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serverTime = sharedPrefs.getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME);
        
        return serverTime != DEFAULT_TIME;
        
	}

	/**
	 * postExecute calls one of these per execute when a listener is set.
	 */
	public interface SyncListener {
		/** Triggered on success */
		public void onSuccess(Context context, String message, Integer totalCount);
		/** Triggered when there is at least one new version available */
		public void onAppversionMismatch(Context context, Integer version, String appStore, boolean forced, Exception e);
		/** Triggered when there is an error in synchronization */
		public void onMetaError(Context context, Integer errorNumber, Exception e);
		/** Triggered in case of unknown exception while synchronizing */
		public void onUnknownException(Context context, Exception e);
		/** Triggered when there is networking error */
		public void onNetworkError(Context context);
		/** Triggered when post-synchronization has been finished */
		public void onFinally(Context context);
	}

	@SuppressWarnings("unused")
	public class SynchronizationTable {
		
		private final String mName;
		/**
		 * Passed to the model's truncateCache after saving; 0 skips truncation.
		 */
		private final Integer mCache;
		private final ArrayList<SynchronizationRecord> mRecords = new ArrayList<SynchronizationRecord>();

		public SynchronizationTable(String name, Integer cache, ArrayList<XMLNode> records) {
			mName = name;
			mCache = cache;

			for (XMLNode record : records) {
				
				mRecords.add(new SynchronizationRecord(record.readAsInt("id"), record.read("type"), record.getChild("fields")));
				
			}

		}

		/**
		 * Deletes run right away inside the loop, while inserts and updates are collected and
		 * saved together afterwards. So for [UPDATE 5, DELETE 5], the delete runs first and row 5
		 * is saved again. Returns the table's record count.
		 */
		public Integer synchronize(SQLModel model) throws InvalidKeyException, IOException {
			
			RecordSet toSave = new RecordSet();
			
			Integer total = mRecords.size();
			
			SynchronizationRecord record;
			
			if (model != null) {
				
				for (int i = 0; i < total; i ++) {
					
					record = mRecords.get(i);
					switch (record.mType) {
					case SynchronizationRecord.INSERT:
					case SynchronizationRecord.UPDATE:
						
						// Proceed to save...
						toSave.add(record.mFields);
						
						break;
					case SynchronizationRecord.DELETE:
						
						// Proceed to delete
						model.delete(record.mId);
						
						break;
					}
					
				}
				
				model.saveAll(toSave);
				
				// Auto-unboxing means a null cache value would throw here.
				if (mCache != 0) model.truncateCache(mCache);
				
			} else {
				
				Log.e("Synchronization", "Error in model while synchronizing table " + mName + ".");
				total = null;
				
			}
			
			return total;
			
		}

		public String getName() {
			return mName;
		}

		public Integer getCache() {
			return mCache;
		}

		public ArrayList<SynchronizationRecord> getRecords() {
			return mRecords;
		}

	}

	@SuppressWarnings("unused")
	public class SynchronizationRecord {
		
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;
		
		private final Integer mId;
		private final Integer mType;
		private final Record mFields;

		/**
		 * Any type other than INSERT, UPDATE or DELETE is treated as UPDATE.
		 */
		public SynchronizationRecord(Integer id, String type, XMLNode fields) {
			
			Integer intType;
			if (type.equals("INSERT")) {
				intType = INSERT;
			} else if (type.equals("UPDATE")) {
				intType = UPDATE;
			} else if (type.equals("DELETE")) {
				intType = DELETE;
			} else {
				intType = UPDATE;
			}
			
			// mId must be set before loadFields, which copies it into the fields.
			mId = id;
			mType = intType;
			mFields = loadFields(fields);
			
		}

		private Record loadFields(XMLNode input) {
			
			Record toReturn = input.toRecord();
			// The feed's id overwrites any "id" field, stored as a string.
			toReturn.put("id", mId + "");

			return toReturn;
			
		}

		/**
		 * Applies a single record and only logs any exception; synchronize does not call this
		 * method.
		 */
		public void execute(SQLModel model) {
			
			if (model != null) {
				
				try {
					
					switch (mType) {
					case INSERT:
					case UPDATE:
						
						model.save(mFields);
						break;
						
					case DELETE:
						
						model.delete(mId);
						break;
						
					}
					
				} catch (Exception e) {
					
					Log.e("Synchronization", e.toString() + ": " + e.getMessage());
					e.printStackTrace();
					
				}
				
			}
			
		}

		public Integer getId() {
			return mId;
		}

		public Integer getType() {
			return mType;
		}

		public Record getFields() {
			return mFields;
		}

	}

	public class MetaErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the meta error number, which is also given to onMetaError.
		 */
		public Integer mErrorCode;
		public MetaErrorException(Integer errorCode) {
			mErrorCode = errorCode;
		}
		public final Integer getCode() {
			return mErrorCode;
		}
	}

	public class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final Integer mVersion;
		private final String mMessage;
		public AppVersionException(Integer number, String message) {
			mVersion = number;
			mMessage = message;
		}
		@Override
		public final String getMessage() {
			return mMessage;
		}
		public final Integer getVersion() {
			return mVersion;
		}
	}

}
