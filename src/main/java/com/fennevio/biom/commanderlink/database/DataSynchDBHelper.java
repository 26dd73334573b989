/*
 * Keeps application manifests, set descriptors and segment blobs in a three-table SQLite database,
 * and rebuilds a set's segments into one file on disk. A caller records a set with AddSetInfo and
 * stores its numbered pieces with AddSegmentInfo. OutputAllSegment then takes the set's name as
 * the file name, resolves the directory through getExportFileDirectory, and writes the segment
 * blobs one after another in ascending id order. The manifest XML stored as the application data
 * blob is turned into a LinkXMLRecord tree by parseManifestContent, and the lookup methods search
 * that tree by record and field name. Most methods open a database handle and close it before
 * returning, so no connection is held between calls.
 */
package com.fennevio.biom.commanderlink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fennevio.biom.commanderlink.bean.ApplicationDataBean;
import com.fennevio.biom.commanderlink.bean.LinkXMLBase;
import com.fennevio.biom.commanderlink.bean.LinkXMLField;
import com.fennevio.biom.commanderlink.bean.LinkXMLRecord;
import com.fennevio.biom.commanderlink.bean.SegmentItemBean;
import com.fennevio.biom.commanderlink.bean.SetDataItemBean;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Opens or creates the database file named by DataBaseName at version DBVersion, through
 * SQLiteOpenHelper.
 */
public class DataSynchDBHelper extends SQLiteOpenHelper {
	private static final String DataBaseName="DataSync.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older file, and
	 * onUpgrade only creates missing tables; columns of existing tables are not altered.
	 */
	private static final int DBVersion = 2;
	public static final String TABLE_APPLICATION_DATA = "applicationData";
	// Default export directory
	public static String EXPORT_FILE_DIRECTORY = "/sdcard";

	/**
	 * Column names of the applicationData table. applicationId is its primary key, so a replace
	 * with an existing app id removes the old row first.
	 */
	public static final String APPDATA_SETID="dataSetId";
	public static final String APPDATA_APPID="applicationId";
	public static final String APPDATA_BLOB="appDataBlob";
	public static final String APPDATA_PATH="OutputPath";
	public static final String APPDATA_IS_PICKUP="isPickup";
	public static final String APPDATA_RECEIVED_ON="receivedOn";
	public static final String APPDATA_READY_PICKUP="readyToPickup";
	public static final String APPDATA_AVAILAIBLE_ON="availableOnDate";
	public static final String APPDATA_APPSIGNATURE="dataSignature";
	public static final String APPDATA_REQ_APPVERSION="applicationRequireVersion";
	public static final String APPDATA_REQ_MIN_APPVERSION="applicationMinVersion";
	public static final String APPDATA_REMOTE_REQUEST_PAYLOAD="remoteRequestPayload";
	/**
	 * Column names of the AppDataSetItem table, keyed by setId; OutputAllSegment uses setName as
	 * the output file name.
	 */
	public static final String TABLE_APP_SET_ITEM="AppDataSetItem";
	public static final String APPSET_SET_ID="setId";
	public static final String APPSET_APP_ID="appId";
	public static final String APPSET_SET_NAME="setName";
	public static final String APPSET_TOTAL_ITEM="totalSegment";
	public static final String APPSET_CHECKSUM="checkSum";
	public static final String APPSET_AVAILAIBLE_ON="availableOn";
	public static final String APPSET_REMOTE_REQUEST_PAYLOAD="remoteRequestPayload";
	public static final String APPSET_IS_PICKUP="isPickup";
	public static final String APPSET_REQ_APPVERSION="applicationRequireVersion";
	public static final String APPSET_REQ_MIN_APPVERSION="applicationMinVersion";
	public static final String APPSET_PATH="exportPath";
	public static final String APPSET_BLOB="setDataBlob";
	public static final String APPSET_APPSIGNATURE="setItemSignature";
	/**
	 * The segment table has no key or unique constraint, so storing the same segment twice leaves
	 * two rows unless deleteIfSegmentExist removes the earlier one first.
	 */
	public static final String TABLE_APP_SET_SEGMENT="AppDataSetSegment";
	public static final String APPSETSEG_ID="segmentId";
	public static final String APPSETSEG_SETID="segmentSetId";
	/**
	 * Despite its name, this column holds the yyyyMMddHHmmss time at which the segment was stored,
	 * not a flag.
	 */
	public static final String APPSETSEG_RECEIVED_ON="isReceived";
	public static final String APPSETSEG_BLOB="segmentDataBlob";

	/**
	 * Static, so each new helper overwrites the context seen by all instances.
	 */
	public static Context appContext;
	CentralDataEngine mEngine;
	/**
	 * The database is not opened here; SQLiteOpenHelper opens it lazily on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public DataSynchDBHelper(final Context context) {
		super(context,DataBaseName,null, DBVersion);
		appContext=context;
		Log.d("CommanderLink","DataSynchDBHelper==>"+DataBaseName+" DBVersion = "+DBVersion+" Context  ==>"+context);
		mEngine = CentralDataEngine.getEngine();


	}
	@Override
	public void onCreate(final SQLiteDatabase db) {
		createAllDBTables(db);
		Log.d("CommanderLink","DataSynchDBHelper==>createAllDBTables");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		onCreate(db);
	}

	public void createAllDBTables(final SQLiteDatabase db) {
		Log.d("CommanderLink","DataSynchDBHelper==>createAllDBTables");
		// Prints the current call stack to standard error each time the tables are created.
		Thread.dumpStack();
		String Sql = "CREATE TABLE IF NOT EXISTS "+TABLE_APPLICATION_DATA + " (" +
				APPDATA_APPID+" TEXT NOT NULL PRIMARY KEY," + APPDATA_SETID+" TEXT, " +
				APPDATA_IS_PICKUP+" TEXT, "+
				APPDATA_RECEIVED_ON+" TEXT, "+
				APPDATA_READY_PICKUP+" TEXT, "+
				APPDATA_AVAILAIBLE_ON+" TEXT, "+
				APPDATA_APPSIGNATURE+" TEXT, "+
				APPDATA_REQ_APPVERSION+" TEXT, "+
				APPDATA_REQ_MIN_APPVERSION+" TEXT, "+
				APPDATA_REMOTE_REQUEST_PAYLOAD+" TEXT, "+
				APPDATA_PATH+" TEXT, "+
				APPDATA_BLOB+" BLOB "+
				")";
		db.execSQL(Sql);
		Sql ="CREATE TABLE IF NOT EXISTS "+TABLE_APP_SET_ITEM + " (" +
				APPSET_SET_ID+" TEXT NOT NULL PRIMARY KEY," +
				APPSET_APP_ID+" TEXT, "+
				APPSET_SET_NAME+" TEXT, "+
				APPSET_IS_PICKUP+ " TEXT, "+
				APPSET_APPSIGNATURE+" TEXT, "+
				APPSET_REQ_APPVERSION+" TEXT, "+
				APPSET_REQ_MIN_APPVERSION+" TEXT, "+
				APPSET_TOTAL_ITEM+" INTEGER, "+
				APPSET_CHECKSUM+" TEXT, "+
				APPSET_REMOTE_REQUEST_PAYLOAD+" TEXT, "+
				APPSET_PATH+" TEXT, "+
				APPSET_BLOB+" BLOB"+
				")";

		db.execSQL(Sql);
		// The segment id is declared NUMBER, which gives it numeric affinity, so an id passed as
		// "10" is stored as 10. The ASC ordering in OutputAllSegment therefore puts 9 before 10,
		// not after it as text sorting would.
		Sql ="CREATE TABLE IF NOT EXISTS "+TABLE_APP_SET_SEGMENT + " (" +
				APPSETSEG_ID+" NUMBER NOT NULL, " +
				APPSETSEG_SETID+" TEXT, "+
				APPSETSEG_RECEIVED_ON+ " TEXT, "+
				APPSETSEG_BLOB+" BLOB"+
				")";
		db.execSQL(Sql);

	}

	public void AddNewSetDataItem(final ApplicationDataBean newBean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		db.close(); // Closing database connection
	}

	public void AddNewApplicationData(final SetDataItemBean setBean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		db.close(); // Closing database connection
	}
	public void AddNewSetSegment(final SegmentItemBean newBean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		db.close(); // Closing database connection
	}

	/**
	 * Overwrites the app's row with a new blob and resets the pickup flags and version fields.
	 * replace deletes the old row, so receivedOn, which is not set here, becomes NULL.
	 */
	public void UpdateApplicationData(final String appID,final String setID,final String outputPath,final byte[] content) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(APPDATA_SETID, setID);
		values.put(APPDATA_APPID, appID);
		values.put(APPDATA_BLOB, content);
		values.put(APPDATA_IS_PICKUP, "FALSE");
		values.put(APPDATA_READY_PICKUP, "FALSE");
		values.put(APPDATA_AVAILAIBLE_ON, "");
		values.put(APPDATA_APPSIGNATURE, "");
		values.put(APPDATA_REQ_APPVERSION, "");
		values.put(APPDATA_REQ_MIN_APPVERSION,"");
		values.put(APPDATA_REMOTE_REQUEST_PAYLOAD, "");
		// A null or empty path leaves OutputPath out of the values, so the replaced row gets NULL
		// there, not the old path.
		if ( (null != outputPath) && (outputPath.length() > 0) ) {
			values.put(APPDATA_PATH,outputPath);
		}


		try {
			db.replace(TABLE_APPLICATION_DATA, null, values);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		db.close(); // Closing database connection
	}

	/**
	 * Every row whose dataSetId matches gets the new isPickup value, and its applicationId and
	 * dataSetId are set to the given values too.
	 */
	public void UpdateApplicationData(final String appID,final String setID,final boolean bPickup) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(APPDATA_SETID, setID);
		values.put(APPDATA_APPID, appID);

		values.put(APPDATA_IS_PICKUP, (bPickup)?"TRUE":"FALSE");


		try {
			// a null set id matches no row
			if (setID != null) {
				db.update(TABLE_APPLICATION_DATA, values, "dataSetId = ?", new String[]{setID}); // update the isPickup state
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}

		db.close(); // Closing database connection
	}

	/**
	 * Deletion errors are swallowed, so a failed delete is invisible to the caller.
	 */
	public void DeleteApplicationData(final String appID) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(TABLE_APPLICATION_DATA, APPDATA_APPID+"= ? ", new String[]{appID});
		} catch (Exception e) {

		}

		db.close(); // Closing database connection
	}

	/**
	 * Unlike UpdateApplicationData, this stamps receivedOn and always writes the path, even when
	 * it is null.
	 */
	public void AddApplicationData(final String setID,final String appID,final String outputPath,final byte[] content) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		// Formats the local time with no separators; for example, 14:05:09 gives a string ending
		// in 140509.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strNow = sdf.format(new Date());
		values.put(APPDATA_SETID, setID);
		values.put(APPDATA_APPID, appID);
		values.put(APPDATA_BLOB, content);
		values.put(APPDATA_IS_PICKUP, "FALSE");
		values.put(APPDATA_READY_PICKUP, "FALSE");
		values.put(APPDATA_RECEIVED_ON, strNow);
		values.put(APPDATA_AVAILAIBLE_ON, "");
		values.put(APPDATA_APPSIGNATURE, "");
		values.put(APPDATA_REQ_APPVERSION, "");
		values.put(APPDATA_REQ_MIN_APPVERSION,"");
		values.put(APPDATA_REMOTE_REQUEST_PAYLOAD, "");
		values.put(APPDATA_PATH,outputPath);

		try {
			db.replace(TABLE_APPLICATION_DATA, null, values);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		db.close(); // Closing database connection
	}

	/**
	 * replace is keyed on setId, so a second call for the same set overwrites it. Columns not set
	 * here, such as isPickup, the signature, the version fields and the blob, become NULL.
	 */
	public void AddSetInfo(final String appId, final String setID,final String setName,final String checkSum,final String remoteRequestPayload, final String outputPath, final int totalSegment) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(APPSET_APP_ID,  appId);
		values.put(APPSET_SET_ID, setID);
		values.put(APPSET_SET_NAME, setName);
		// OutputAllSegment writes whatever segment rows exist, without comparing their number with
		// this total.
		values.put(APPSET_TOTAL_ITEM, totalSegment);
		values.put(APPSET_CHECKSUM, checkSum);
		values.put(APPSET_REMOTE_REQUEST_PAYLOAD, remoteRequestPayload);
		values.put(APPSET_PATH, outputPath);

		try {
			db.replace(TABLE_APP_SET_ITEM, null, values);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		db.close(); // Closing database connection

	}

	public void DeleteSetInfo(final String appId, final String setID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// A row is removed only if both app id and set id match. Unlike the other delete methods,
		// this call is not wrapped in a try block.
		db.delete(TABLE_APP_SET_ITEM, "appId=? AND setId=?", new String[]{appId,setID});
		db.close(); // Closing database connection

	}

	public void deleteIfSegmentExist(final String segID, final String setID) {

		SQLiteDatabase db = this.getWritableDatabase();

		try {
			Log.d("CommanderLink","Delete SegmentId=>"+segID+"SetID ="+setID);
			// The ids are passed as bound string arguments; the number of removed rows is only
			// logged.
			int nRowNum = db.delete(TABLE_APP_SET_SEGMENT, "segmentId=? AND segmentSetId=?", new String[]{segID,setID});
			Log.d("CommanderLink","Delete SegmentId=>"+segID+"SetID ="+setID+"Num Row ="+nRowNum) ;
		} catch (Exception e) {

		}

		db.close(); // Closing database connection
	}

	public void deleteIfSegmentForSetId(final String setID) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Removes every segment of the set, for example before a set is received again or
			// after it has been written out.
			db.delete(TABLE_APP_SET_SEGMENT, APPSETSEG_SETID+"=?", new String[]{setID});
		} catch (Exception e) {
		}
		db.close(); // Closing database connection
	}

	/**
	 * With no key on the segment table, replace always inserts a new row here.
	 */
	public void AddSegmentInfo(final String segID,final String setID,final byte[] sement ) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		Log.d("CommanderLink", "SegmentId = "+segID+" SetId = "+setID);
		values.put(APPSETSEG_ID, segID);
		values.put(APPSETSEG_SETID, setID);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strNow = sdf.format(new Date());

		values.put(APPSETSEG_RECEIVED_ON, strNow);
		values.put(APPSETSEG_BLOB, sement);

		try {
			db.replace(TABLE_APP_SET_SEGMENT, null, values);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		db.close(); // Closing database connection

	}

	public void OutputAllSegment(String appId, final String segmentSetId, String remoteConfigFolder, boolean isRemote) {

		Log.d("CommanderLink", "OutputAllSegment(String segmentSetId)=>"+segmentSetId);
		System.gc();
		// The set's stored name becomes the output file name; it is null when no set row exists.
		String remoteFileName = getRemoteFileName(segmentSetId);
		// The directory is built from the app id stored for the set, not from the appId parameter.
		String exportPath = getExportFileDirectory(getAppIdFromSetId(segmentSetId), segmentSetId, remoteConfigFolder, isRemote);
		Log.d("CommanderLink", "Write out path  "+exportPath);
		// Without a stored set row there is no file name, and nothing is written.
		if (remoteFileName == null) {
			Log.d("CommanderLink", "No set info for "+segmentSetId);
			return;
		}

		File file=new File(exportPath);
		File fileName = new File(exportPath,remoteFileName);
		// For remote output, the target must lie under the configuration resource root. Otherwise
		// the base is exportPath itself, so only the file-name check below limits anything.
		String baseFolder = isRemote ? FileUtil.getConfigurationResourcePath() : exportPath;
		try {
			// Canonical paths resolve ".." and links, so a set name such as "../x" that would land
			// outside the directory fails the second check and nothing is written.
			if (!isInsideFolder(new File(baseFolder), file) || !isInsideFolder(file, fileName)) {
				Log.d("CommanderLink", "Output path outside of "+baseFolder+": "+fileName.getPath());
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The result of mkdirs is not checked; if the folder is still missing, opening the stream
		// throws and the catch below closes the cursor and database.
		if(!file.exists()){
			file.mkdirs();
		}
		System.gc();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_APP_SET_SEGMENT, new String[] {APPSETSEG_ID,APPSETSEG_SETID, APPSETSEG_BLOB}, APPSETSEG_SETID+"=?", new String[] { segmentSetId }, null, null, APPSETSEG_ID+" ASC");

		// false truncates any existing file, so each call rewrites the whole output from the
		// stored segments.
		try (FileOutputStream out = new FileOutputStream(fileName,false)) {
			byte[] bytesRead=null;
			cursor.moveToFirst();
			// append every segment blob in ascending segment order
			while (!cursor.isAfterLast())
			{
				Log.d("CommanderLink", "Write Cursor APPSETSEG_ID=>"+cursor.getString(cursor.getColumnIndex(APPSETSEG_ID)));
				bytesRead = cursor.getBlob(cursor.getColumnIndex(APPSETSEG_BLOB));

				// Null or empty blobs are skipped, so a missing segment leaves no gap marker in
				// the joined file.
				if ( (null != bytesRead) && (bytesRead.length > 0) ) {
					out.write(bytesRead);
				} else {
					Log.d("CommanderLink", "Write blob size ="+(bytesRead == null ? 0 : bytesRead.length));
				}
				Log.d("CommanderLink", "Write blob size ="+(bytesRead == null ? 0 : bytesRead.length));
				System.gc();
				cursor.moveToNext();
			}
			out.flush();
			out.close();
			cursor.close();
			db.close();
			Log.d("CommanderLink", "Output file path ="+exportPath+" FileName = "+remoteFileName);
		} catch (Exception e) {
			e.printStackTrace();
			cursor.close();
			db.close();
		}

	}

	/**
	 * Compares canonical paths. Adding a separator to the base before the prefix test stops a
	 * sibling such as /a/bc from counting as inside /a/b, while the base itself still counts.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Drops all three tables without recreating them; CreateAllDBTables rebuilds them empty.
	 */
	public void dropAllDBTable()
	{
		SQLiteDatabase database = this.getWritableDatabase();

		String Sql = "DROP TABLE IF EXISTS "+TABLE_APPLICATION_DATA;
		database.execSQL(Sql);
		Sql = "DROP TABLE IF EXISTS "+TABLE_APP_SET_ITEM;
		database.execSQL(Sql);
		Sql = "DROP TABLE IF EXISTS "+TABLE_APP_SET_SEGMENT;
		database.execSQL(Sql);

	}

	public void CreateAllDBTables() {
		SQLiteDatabase database = this.getWritableDatabase();
		createAllDBTables(database);
		database.close();


	}

	/**
	 * Builds a record tree from the manifest XML with a stack. Each start tag pushes a field, and
	 * text sets the value of the field on top. At an end tag the top item is popped and attached
	 * to the item below it; if that item is still a field, it is first turned into a record. For
	 * example, <A><B>1</B><C>2</C></A> becomes record A holding fields B=1 and C=2. The result is
	 * whatever is left on top of the stack.
	 */
	public LinkXMLRecord parseManifestContent(final byte[] xmlPayload) {
		Stack<LinkXMLBase> objStack = new Stack<LinkXMLBase>();
		String xmlContent = "";
		// remove line breaks and tabs in order to simplify parsing.
		try {
			// The encoding is fixed to UTF-8; if decoding fails, the content stays empty.
			xmlContent = new String(xmlPayload, "UTF-8");
			// Removing line breaks and tabs also joins any multi-line field value into one line.
			xmlContent = xmlContent.replaceAll("\n", "");
			xmlContent = xmlContent.replaceAll("\t", "");
			xmlContent = xmlContent.replaceAll("\r", "");
		} catch(Exception e){
			e.printStackTrace();
		}

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			// setNamespaceAware(true) sets the same feature again, so namespace processing ends up
			// on and getName returns local names without prefixes.
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( xmlContent ) ); // pass input whole XML data
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					System.out.println("End document");
				} else if(eventType == XmlPullParser.START_TAG) {
					LinkXMLField objField = new LinkXMLField(xpp.getName());
					objStack.push(objField);
				} else if(eventType == XmlPullParser.END_TAG) {
					// At the end of the tag, determine if it was an end to a field or end to a record
					if (objStack.size() > 0) {
						if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLField")) {
							LinkXMLField curField;
							curField = (LinkXMLField) objStack.pop();
							// If the end tag does not match the popped field's id,
							// case-insensitively, the field is dropped, not put back.
							if (curField.getId().equalsIgnoreCase(xpp.getName())) {
								if (!objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLRecord")) {
									// Create LinkXMLRecord as parent object since the current element is a LinkXMLField and add the current Field to the record before pushing into stack
									LinkXMLField newFieldParent = (LinkXMLField) objStack.pop();
									LinkXMLRecord newObjParent = new LinkXMLRecord(newFieldParent.getId());
									newObjParent.addField(curField);
									objStack.push(newObjParent);
								} else {
									if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLRecord")) {
										// If fields of type Record are encountered
										LinkXMLRecord newRecordParent = (LinkXMLRecord)objStack.pop();
										if (newRecordParent != null) {
											newRecordParent.addField(curField);
											objStack.push(newRecordParent);
										}
									}
								}
							}
						} else {
							if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLRecord")) {
								// Ensure that there are at least two objects on the stack
								if (objStack.size() > 1) {
									LinkXMLRecord curRecord;
									curRecord = (LinkXMLRecord) objStack.pop();
									// A record whose id does not match the end tag is discarded,
									// like an unmatched field.
									if (curRecord.getId().equalsIgnoreCase(xpp.getName())) {
										// If the top most element on the stack is of type LinkXMLField, then the current item should be added to a new record parent
										if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLField")) {
											LinkXMLField newFieldParent = (LinkXMLField) objStack.pop();
											LinkXMLRecord newObjParent = new LinkXMLRecord(newFieldParent.getId());
											newObjParent.addRecord(curRecord);
											objStack.push(newObjParent);
										} else {
											// If fields of type Record are encountered
											if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLRecord")) {
												LinkXMLRecord newRecordParent = (LinkXMLRecord)objStack.pop();
												if (newRecordParent != null) {
													// Add the current record as a sub-record to the new parent record
													newRecordParent.addRecord(curRecord);
													objStack.push(newRecordParent);
												}
											}
										}
									}
								}
							}
						}
					}
				} else if(eventType == XmlPullParser.TEXT) {
					if (objStack.size() > 0) {
						// Whitespace-only text is ignored. Text that follows a child element is
						// also dropped, because the top of the stack is then a record, not a
						// field.
						if (xpp.getText().trim().length() > 0) {
							if (objStack.peek().getObjectType().equalsIgnoreCase("LinkXMLField")) {
								LinkXMLField curField = (LinkXMLField) objStack.pop();
								if (curField != null) {
									// The raw text, including leading and trailing spaces, becomes
									// the value.
									curField.setValue(xpp.getText());
									objStack.push(curField);
								}
							}
						}
					}
				}
				eventType = xpp.next();
			}
		} catch(Exception e){
		}

		// Parse errors above are swallowed, so this returns whatever was built up to the point of
		// failure.
		return (LinkXMLRecord) objStack.pop();
	}

	/**
	 * Returns the app id of the set row, or "" when the set is unknown; setId is the table's key,
	 * so at most one row matches.
	 */
	String getAppIdFromSetId(String setId) {
		SQLiteDatabase db = this.getReadableDatabase();

		String appId = "";
		Cursor cursor = db.query(TABLE_APP_SET_ITEM, new String[] {APPSET_APP_ID}, APPSET_SET_ID+"=?", new String[] { setId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			try {
				appId = cursor.getString(cursor.getColumnIndex(APPSET_APP_ID));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return appId;
	}

	/**
	 * Returns the stored manifest blob for the app, or null when there is no row.
	 */
	byte[] getManifestContent(String appId) {
		byte[] xmlPayload = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_APPLICATION_DATA, new String[] {APPDATA_BLOB}, APPDATA_APPID+"=?", new String[] { appId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			try {
				xmlPayload = cursor.getBlob(cursor.getColumnIndex(APPDATA_BLOB));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return xmlPayload;
	}

	public String getApplicationExportPath(String setId) {
		SQLiteDatabase db = this.getReadableDatabase();

		String path = null;
		// The last matching row's path is returned, or null when none match.
		Cursor cursor = db.query(TABLE_APPLICATION_DATA, new String[] {APPDATA_SETID, APPDATA_PATH}, APPDATA_SETID+"=?", new String[] { setId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			try {
				path = cursor.getString(cursor.getColumnIndex(APPDATA_PATH));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return path;
	}



	/**
	 * Returns the path recorded by AddSetInfo for the set, or null when there is no such row.
	 */
	public String getExportPath(String setId) {
		SQLiteDatabase db = this.getReadableDatabase();

		String path = null;
		Cursor cursor = db.query(TABLE_APP_SET_ITEM, new String[] {APPSET_SET_ID, APPSET_PATH}, APPSET_SET_ID+"=?", new String[] { setId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			try {
				path = cursor.getString(cursor.getColumnIndex(APPSET_PATH));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return path;
	}

	/**
	 * Without isRemote, this returns remoteConfigFolder unchanged. With it, the manifest's save
	 * path for the set's file is trimmed to the part after the last "config/" and joined under the
	 * resource root and folder. For example, "x/config/img" with folder "r" gives <root>/r/img.
	 */
	public String getExportFileDirectory(String appId,String setId, String remoteConfigFolder, boolean isRemote) {
		String outputPath = remoteConfigFolder;
		// If getRemoteFilePath throws, this default export directory stays and is appended under
		// the folder.
		String remoteFilePath = EXPORT_FILE_DIRECTORY;
		if (isRemote){
			String remoteFileName;
			try {
				remoteFileName = getRemoteFileName(setId);
			} catch (Exception e) {
				e.printStackTrace();
				remoteFileName = "";
			}

			try {
				remoteFilePath = getRemoteFilePath(appId, remoteFileName);

				if(!TextUtils.isEmpty(remoteFilePath)){
					// keep only the part after the last "config/"
					String [] remoteFilePathSplit = remoteFilePath.split("config/");

					remoteFilePath =remoteFilePathSplit[remoteFilePathSplit.length-1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty save path or an unknown set name falls back to the bare resource root,
			// without the folder.
			if  (remoteFileName!=null&&remoteFilePath!=null&&remoteFilePath.length() > 0){
				Log.d("getExportFileDirectory----","remoteFileName:"+remoteFileName+"remoteFilePath:"+remoteFilePath);
				outputPath = FileUtil.getConfigurationResourcePath()+File.separator+remoteConfigFolder+File.separator+remoteFilePath;
			}
			else {
				outputPath = FileUtil.getConfigurationResourcePath();
			}
		}

		Log.d("CommanderLink", "Export File Directory: "+outputPath);

		return outputPath;
	}

	/**
	 * The set name, used elsewhere as the output file name, or null when the set has no row.
	 */
	public String getRemoteFileName(String setId) {
		SQLiteDatabase db = this.getReadableDatabase();

		String fileName = null;
		Cursor cursor = db.query(TABLE_APP_SET_ITEM, new String[] {APPSET_SET_ID, APPSET_SET_NAME, APPSET_REMOTE_REQUEST_PAYLOAD}, APPSET_SET_ID+"=?", new String[] { setId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			try {
				fileName = cursor.getString(cursor.getColumnIndex(APPSET_SET_NAME));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return fileName;
	}

	/**
	 * Parses the app's manifest and returns the named field from the ApplicationInfo records; the
	 * last record that has the field wins, and "" is returned when none has it.
	 */
	public String GetApplicationField(String appID, String providedName) {
		byte[] xmlPayload = getManifestContent(appID);
		LinkXMLRecord objTotalRecord = parseManifestContent(xmlPayload);
		String fieldValue = "";
		List<LinkXMLRecord> recordList = objTotalRecord.getRecord("ApplicationInfo");

		if (recordList!= null) {
			for (LinkXMLRecord tmp:recordList) {
				LinkXMLField tmpField = tmp.getField(providedName);
				if (tmpField != null) {
					fieldValue = tmpField.getValue();
				}
			}
		}

		return fieldValue;
	}

	public List<Pair<String, String>> GetManifestFileList(String appID) {
		List<Pair<String, String>> manifestFiles = new ArrayList<Pair<String, String>>();

		byte[] xmlPayload = getManifestContent(appID);
		LinkXMLRecord objTotalRecord = parseManifestContent(xmlPayload);
		List<LinkXMLRecord> recordList = objTotalRecord.getRecord("ApplicationInfo");
		String saveAs = "";
		String savePath = "";
		// saveAs and savePath are not reset per File record, so a record that lacks one of the
		// fields repeats the previous record's value in its pair.
		for (LinkXMLRecord tmp:recordList) {
			List<LinkXMLRecord> subRecordList = tmp.getRecord("File");
			for (LinkXMLRecord tmpSubRecord:subRecordList) {
				LinkXMLField tmpField = tmpSubRecord.getField("SaveAs");
				if (tmpField != null) {
					saveAs = tmpField.getValue();
				}
				tmpField = tmpSubRecord.getField("SavePath");
				if (tmpField != null) {
					savePath = tmpField.getValue();
				}
				manifestFiles.add(new Pair<String, String>(savePath, saveAs));
			}
		}
		return manifestFiles;
	}

	/**
	 * Finds the File record under FileSets whose FileName matches case-insensitively; the last
	 * match wins. Returns null when both values stay empty, for example when no file matches.
	 */
	public Pair<String, String> getFileStoreInfo(String appID, String fileName) {
		String saveAs = "";
		String savePath = "";

		byte[] xmlPayload = getManifestContent(appID);
		LinkXMLRecord objTotalRecord = parseManifestContent(xmlPayload);
		List<LinkXMLRecord> recordList = objTotalRecord.getRecord("FileSets");
		for (LinkXMLRecord tmp:recordList) {
			List<LinkXMLRecord> subRecordList = tmp.getRecord("File");
			for (LinkXMLRecord tmpSubRecord:subRecordList) {
				LinkXMLField tmpField = tmpSubRecord.getField("FileName");
				if (tmpField != null && fileName.equalsIgnoreCase(tmpField.getValue())) {
					tmpField = tmpSubRecord.getField("SaveAs");
					if (tmpField != null) {
						saveAs = tmpField.getValue();
					}
					tmpField = tmpSubRecord.getField("SavePath");
					if (tmpField != null) {
						savePath = tmpField.getValue();
					}
				}
			}
		}

		if (saveAs.length() > 0 || savePath.length() > 0) {
			return new Pair<String,String>(savePath,saveAs);
		}


		return null;
	}

	/**
	 * Returns the SavePath of the File record whose FileName matches remoteFileName
	 * case-insensitively, or "" when none matches.
	 */
	public String getRemoteFilePath(String appID, String remoteFileName) {
		String savePath = "";

		byte[] xmlPayload = getManifestContent(appID);
		LinkXMLRecord objTotalRecord = parseManifestContent(xmlPayload);
		List<LinkXMLRecord> recordList = objTotalRecord.getRecord("FileSets");
		for (LinkXMLRecord tmp:recordList) {
			List<LinkXMLRecord> subRecordList = tmp.getRecord("File");
			for (LinkXMLRecord tmpSubRecord:subRecordList) {
				LinkXMLField tmpField = tmpSubRecord.getField("FileName");

				if (tmpField!= null ) {
					if (remoteFileName.equalsIgnoreCase(tmpField.getValue())) {
						tmpField = tmpSubRecord.getField("SavePath");
						if (tmpField != null) {
							savePath = tmpField.getValue();
						}
					}
				}
			}
		}
		return savePath;
	}
}
