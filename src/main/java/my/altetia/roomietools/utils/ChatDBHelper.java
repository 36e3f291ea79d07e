/*
 * Keeps one SQLite table that maps notification ids (nid) to chat ids (cid), so notifications can
 * be found or removed per chat. Each instance opens a database file named by the string passed to
 * the constructor. Callers insert a row per notification. They read rows back either by chat id or
 * by "chat id not in this set", and delete those same groups.
 */
package my.altetia.roomietools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores chat notification ids per chat id.
 */
public class ChatDBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "SQLite_ALTETIA_TOOLS.db";
    public static final String PERSON_TABLE_NAME = "chatnotif";
    public static final String PERSON_COLUMN_ID = "_id";
    public static final String PERSON_COLUMN_NOTIF_ID = "nid";
    public static final String PERSON_COLUMN_CHAT_UID = "cid";

    public ChatDBHelper(Context context, String userChat) {
        super(context, userChat,  null, DATABASE_VERSION);
    }

    // Called when the database is created for the first time.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY, so SQLite assigns it. Nothing prevents the same nid and cid
        // pair from being stored twice.
        db.execSQL("CREATE TABLE " + PERSON_TABLE_NAME + "(" + PERSON_COLUMN_ID +
                " INTEGER PRIMARY KEY, " + PERSON_COLUMN_NOTIF_ID + " INTEGER, " + PERSON_COLUMN_CHAT_UID + " TEXT)");
    }

    // Called when the database needs to be upgraded.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Any version change discards every stored row and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + PERSON_TABLE_NAME);
        onCreate(db);
    }

    // insert new notif into database
    public void insertNotif(int nid, String cid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PERSON_COLUMN_NOTIF_ID, nid);
        contentValues.put(PERSON_COLUMN_CHAT_UID, cid);
        db.insert(PERSON_TABLE_NAME, null, contentValues);

    }

    // Deletes all rows of the given chat id
    public Integer deleteAllNotifByChatId(String chatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, or zero when the chat had none.
        return db.delete(ChatDBHelper.PERSON_TABLE_NAME,
                ChatDBHelper.PERSON_COLUMN_CHAT_UID + " = ? ",
                new String[] {chatId});
    }

    public Integer deleteAllNotif() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(ChatDBHelper.PERSON_TABLE_NAME, null, null);
    }

    public Cursor getAllNotifByChatId(String cid){
        SQLiteDatabase db=this.getReadableDatabase();
        // Returns an open cursor over all columns; the caller must close it.
        Cursor res = db.rawQuery( "SELECT * FROM " + PERSON_TABLE_NAME +
                " WHERE " + PERSON_COLUMN_CHAT_UID +" = ? ", new String[] {cid} );
        return res;
    }

    public Cursor getAllExpiredNotif(String[] rIdArray) {
        SQLiteDatabase db=this.getReadableDatabase();
        // Builds one placeholder per id. For three ids, char[2] gives two NUL chars, each replaced
        // by "?,"; the final "?" completes "?,?,?". At least one id is required, because an empty
        // array makes the char array size -1. Only the nid column is returned.
        Cursor res = db.rawQuery("SELECT " + PERSON_COLUMN_NOTIF_ID + " FROM " + PERSON_TABLE_NAME +
                " WHERE " + PERSON_COLUMN_CHAT_UID + " NOT IN (" + new String(new char[rIdArray.length - 1]).replace("\0", "?,") + "?)", rIdArray);
        return res;
    }

    public void deleteExpiredNotif(String[] rIdArray) {
        SQLiteDatabase db=this.getWritableDatabase();
        // Uses the same placeholder construction as getAllExpiredNotif and removes every row whose
        // chat id isn't in rIdArray.
        db.delete(PERSON_TABLE_NAME, PERSON_COLUMN_CHAT_UID + " NOT IN (" + new String(new char[rIdArray.length - 1]).replace("\0", "?,") + "?)", rIdArray);
    }


}
