/*
 * Defines the SQLite database for in-app messages: a helper that owns five table schemas, each a
 * nested class that builds its CREATE and DROP statements through the shared TableSchema
 * interface. The Android framework calls onCreate the first time the database file is opened,
 * which creates all five tables. When the stored version is below DB_VERSION it calls onUpgrade
 * instead, which drops and recreates only the InAppMessage table and leaves the other four tables
 * and their rows in place. The schema instances are public final fields, so callers can reach the
 * table definitions through the helper.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

/**
 * A Data Base Manager Class handling sql database
 */
public class InAppMessageDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files stored at a
     * lower version; for example, a file at version 1 opened here runs onUpgrade(db, 1, 2).
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "InAppMessage.db";

    public final TableSchema inAppMessageTable = new InAppMessageTable();
    public final TableSchema triggersTable = new TriggersTable();
    public final TableSchema availableTimeTable = new AvailableTimeTable();
    public final TableSchema currentFrequencyTable = new CurrentFrequencyTable();
    public final TableSchema imageTable = new ImageTable();


    /**
     * Instantiates a new Database Manager
     *
     * @param context the application context
     */
    public InAppMessageDbHelper(Context context) {
        // A null cursor factory selects the default cursors; the file itself is opened lazily,
        // when a readable or writable database is first requested.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * creates database and its table as it first used.
     *
     * @param db Selvedex database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares foreign keys, so the creation order has no effect, and IF NOT EXISTS
        // makes each statement harmless if the table is already present.
        db.execSQL(inAppMessageTable.createSql());
        db.execSQL(triggersTable.createSql());
        db.execSQL(availableTimeTable.createSql());
        db.execSQL(currentFrequencyTable.createSql());
        db.execSQL(imageTable.createSql());

        AbxLog.d(("InAppMessage Database onCreate"), true);
    }

    /**
     * drops and recreates the InAppMessage table when the database version is upgraded
     *
     * @param db         Selvedex database
     * @param oldVersion old database version
     * @param newVersion new database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping discards every stored campaign row, while Triggers, AvailableTime,
            // CurrentFrequency and Image keep theirs, including rows whose CampaignId no longer
            // appears in InAppMessage; recreating uses the current createSql, so the new column
            // set applies.
            db.execSQL(inAppMessageTable.dropSql());
            db.execSQL(inAppMessageTable.createSql());
            AbxLog.d(("InAppMessage Database onUpgrade"), true);

        } catch (Exception e){
            // The error is only logged and swallowed, so onUpgrade returns normally and the helper
            // still records the new version; it will not retry the upgrade on the next open.
            AbxLog.e("InAppMessage Database onUpgrade failed!", true);
        }
    }

    /**
     * Delegates downgrades to the default SQLiteOpenHelper behaviour
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper implementation throws an SQLiteException, so opening a file
        // stored at a higher version than DB_VERSION fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * The 'main' table schema for InAppMessage database
     */
    public static class InAppMessageTable implements TableSchema {

        @Override
        public String createSql() {
            // CampaignId is UNIQUE, so inserting an existing id fails unless the caller picks a
            // conflict strategy such as replace; SQLite still allows several NULL ids. Columns
            // declared INT get integer affinity.
            return "CREATE TABLE IF NOT EXISTS InAppMessage ("
                    + "CampaignId TEXT UNIQUE,"
                    + "PortraitAvailable INT,"
                    + "LandscapeAvailable INT,"
                    + "ExternalAttr TEXT,"
                    + "TimezoneOffset INT,"
                    + "TimezoneType TEXT,"
                    + "Type TEXT,"
                    + "Layout TEXT,"
                    + "html TEXT,"
                    + "BgStyleBgColor TEXT,"
                    + "BgStyleOverlayColor TEXT,"
                    + "ContentsText TEXT,"
                    + "ContentsButtons TEXT,"
                    + "DefaultCloseButtonColor TEXT,"
                    + "DefaultCloseButtonBgColor TEXT,"
                    + "StickyBannerOption TEXT,"
                    + "ScrollableImageOption TEXT,"
                    + "FrequencyCapPerSession INT,"
                    + "FrequencyCapPerUser INT,"
                    + "FrequencyCapForPeriodInMinutes INT,"
                    + "FrequencyCapForPeriodPerPeriod INT,"
                    + "StartDateTime INT,"
                    + "EndDateTime INT,"
                    + "LastUpdatedTime INT,"
                    + "UnavailableDay TEXT,"
                    + "UnavailableTime INT,"
                    + "ExtConfig TEXT"
                    + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS InAppMessage";
        }
    }

    /**
     * The 'triggers' table schema for InAppMessage database
     */
    public static class TriggersTable implements TableSchema {

        @Override
        public String createSql() {
            // No uniqueness constraint is set, so one campaign can own several trigger rows; the
            // space before Priority has no effect on the statement.
            return "CREATE TABLE IF NOT EXISTS Triggers ("
                    + "CampaignId TEXT,"
                    + "Type TEXT,"
                    + "EventName TEXT,"
                    + " Priority INT"
                    + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Triggers";
        }
    }

    /**
     * The 'availableTime' table schema for InAppMessage database
     */
    public static class AvailableTimeTable implements TableSchema {

        @Override
        public String createSql() {
            // Rows are keyed only by CampaignId and Day with no constraint, so duplicates for the
            // same campaign and day are possible.
            return "CREATE TABLE IF NOT EXISTS AvailableTime ("
                    + "CampaignId TEXT,"
                    + "Day TEXT,"
                    + "StartMin INT,"
                    + "EndMin INT"
                    + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS AvailableTime";
        }
    }

    /**
     * The 'currentFrequency' table schema for InAppMessage database
     */
    public static class CurrentFrequencyTable implements TableSchema {

        @Override
        public String createSql() {
            // CampaignId is UNIQUE here as well, which limits each campaign to one counter row.
            return "CREATE TABLE IF NOT EXISTS CurrentFrequency ("
                    + "CampaignId TEXT UNIQUE,"
                    + "CurrentFrequencyCapPerSession INT,"
                    + "CurrentFrequencyCapPerUser INT,"
                    + " FrequencyLastGroupStartTime INT,"
                    + " FrequencyLastGroupCount INT"
                    + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS CurrentFrequency";
        }
    }

    /**
     * The images table schema for InAppMessage database
     */
    public static class ImageTable implements InAppMessageDbHelper.TableSchema {

        @Override
        public String createSql() {
            // Like Triggers and AvailableTime, this table has no uniqueness constraint, so a
            // campaign may have any number of image rows.
            return "CREATE TABLE IF NOT EXISTS Image ("
                    + "CampaignId TEXT,"
                    + "Orientation TEXT,"
                    + "Url TEXT,"
                    + "ImagePathString TEXT,"
                    + "ClickAction TEXT,"
                    + "IsFirstShow INT"
                    + ")";
        }

        @Override
        public String dropSql() {
            return "DROP TABLE IF EXISTS Image";
        }
    }

    /**
     * The database schema interface
     */
    public interface TableSchema {
        /**
         * Each implementation returns a complete statement that onCreate and onUpgrade pass
         * directly to execSQL.
         */
        String createSql();

        String dropSql();
    }


}
