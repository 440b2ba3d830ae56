package com.pelbevo.moshui.ui.my;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The localities database of the location picker: table localities(_id, name, parent_id), with
 * the provinces at parent_id 0 and each city under its province. It is built once from the SQL
 * script that ships in the assets.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "localities.db";
    private static final String DB_SCRIPT = "localities.sql";

    private final Context mContext;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * Builds the database from the script, unless an earlier call already did.
     */
    public void createDataBase() throws IOException {
        if (mContext.getDatabasePath(DB_NAME).exists()) {
            return;
        }
        InputStream in = mContext.getAssets().open(DB_SCRIPT);
        String script;
        try {
            script = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String statement : script.split(";")) {
                if (statement.trim().length() != 0) {
                    db.execSQL(statement);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
