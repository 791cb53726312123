/*
 * Exercises AbstractAppDB and DBTable with a single-column notes model. NoteTable supplies the SQL
 * and the row mapping the base table needs. mapTable registers it against a model class, and
 * getTable later returns it from the database. The first test covers the create and open
 * callbacks, insert, update, find, delete, a failing export, and a zip backup that restores rows.
 * The second closes a version 1 database and reopens it as version 2, with a backup file, and
 * checks that every table keeps its rows. mapTable is static, so the upgrade test maps fresh
 * tables before each database is built.
 */
package com.ralvetia.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ralvetia.android.apps.looksee.TestFrames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AbstractAppDBTest {

    /** A caller's model and its table. */
    static class Note {
        long id;
        String text;

        Note(String text) {
            this.text = text;
        }
    }

    /**
     * The table name is a parameter, so the same class serves both "notes" and "tags", with the
     * columns _id and text.
     */
    static class NoteTable extends DBTable<Note> {
        /**
         * True only after an import that ran as part of an upgrade from version 1 to version 2.
         */
        boolean mImportedTheUpgrade;

        NoteTable(String name) {
            super(name, new String[] { "_id", "text" });
        }

        @Override
        protected String[] getCreateTableSql(Context context) {
            return new String[] { "create table " + mTableName + " (_id integer primary key autoincrement, text text)" };
        }

        /** "notes" is dropped and made again; "tags" takes no part, as doGetUpgradeTableSql leaves such a table. */
        @Override
        protected String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) {
            if (mTableName.equals("tags")) {
                mExportNeeded = false;
                return new String[0];
            }
            // "notes" loses its rows when dropped and made again, so after an upgrade its rows can
            // only come back through the backup import.
            return new String[] { "drop table " + mTableName, getCreateTableSql(context)[0] };
        }

        @Override
        public boolean importFrom(InputStream in, boolean upgrading, int oldVer, int newVer) throws Exception {
            // Records the upgrade case, then leaves the real import to the base class.
            mImportedTheUpgrade = upgrading && oldVer == 1 && newVer == 2;
            return super.importFrom(in, upgrading, oldVer, newVer);
        }

        @Override
        protected Note onPostInsert(Note item, long newId) {
            // Copies the new row id into the note, so the note returned by insert can be found by
            // id.
            item.id = newId;
            return item;
        }

        @Override
        protected Note newItem() {
            return new Note(null);
        }

        @Override
        protected long idOf(Note note) {
            return note.id;
        }

        @Override
        public Note populate(Note note, Cursor c) {
            // Cursor columns follow the names given to the constructor: 0 is _id and 1 is text.
            note.id = c.getLong(0);
            note.text = c.getString(1);
            return note;
        }

        @Override
        public ContentValues populate(ContentValues v, Note note) {
            // Only text is written, so on insert _id is left to autoincrement.
            v.put("text", note.text);
            return v;
        }
    }

    static class NotesDB extends AbstractAppDB {
        NotesDB(Context context, Listener listener) {
            // Database file "notes.db", version 1, the given listener, and no backup file.
            super(context, "notes.db", 1, listener, null);
        }
    }

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void mappedTableIsCreatedUsedBackedUpAndRestored() throws Exception {
        TestFrames.runTasksInline();
        final List<String> events = new ArrayList<String>();
        // Mapped before the database is built, so that getTable can return this table afterwards.
        AbstractAppDB.mapTable(Note.class, new NoteTable("notes"));
        NotesDB db = new NotesDB(RuntimeEnvironment.getApplication(), new AbstractAppDB.Listener() {
            @Override
            public void onBeforeDatabaseCreate(AbstractAppDB db) {
                events.add("before");
            }

            @Override
            public void onAfterDatabaseCreate(AbstractAppDB db) {
                events.add("after");
            }

            @Override
            public void onBeforeDatabaseUpgrade(AbstractAppDB db, int oldVersion, int newVersion) {
            }

            @Override
            public void onAfterDatabaseUpgrade(AbstractAppDB db, int oldVersion, int newVersion) {
            }

            @Override
            public void onDatabaseOpened(AbstractAppDB db) {
                events.add("opened");
            }
        });
        // Runs the work posted to the main thread; a new database must report before, after and
        // opened, in that order, and no upgrade.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[before, after, opened]", events.toString());

        NoteTable notes = db.getTable(Note.class);
        Note first = notes.insert(new Note("first"));
        notes.insert(new Note("second"));
        assertEquals(2, notes.count());
        assertEquals("first", notes.findById(first.id).text);
        // The tab, backslash and newline must survive the backup and come back unchanged after the
        // restore.
        first.text = "changed\tby \\ a\nline";
        notes.update(first);
        assertEquals(first.text, notes.findById(first.id).text);
        assertEquals(2, notes.findAll().size());

        // A row the stream cannot take fails the export.
        assertFalse(notes.exportTo(new OutputStream() {
            int mWrites;

            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b) throws IOException {
                if (++mWrites > 2) {
                    throw new IOException("full");
                }
            }
        }, false, -1, -1));

        // The zip sits in a nested folder under the temporary root.
        File backup = new File(mTemp.getRoot(), "backup/notes.zip");
        db.exportDataTo(backup);
        notes.delete(first);
        assertNull(notes.findById(first.id));
        notes.deleteAll();
        assertEquals(0, notes.count());

        // Both rows come back, and the first keeps its id and its changed text.
        db.importDataFrom(backup);
        assertEquals(2, notes.count());
        assertEquals("changed\tby \\ a\nline", notes.findById(first.id).text);
        // Looking a table up by name must give the very object that was mapped.
        assertTrue(db.findTableByTableName("notes") == notes);
        db.close();
    }

    /** Both tables, mapped afresh as a new process maps them. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static NoteTable[] mapNotesAndTags() {
        NoteTable[] tables = { new NoteTable("notes"), new NoteTable("tags") };
        AbstractAppDB.mapTable(Note.class, tables[0]);
        // NoteTable is a DBTable of Note, not of Object, so a raw cast is needed to map it under
        // Object.class as a second key.
        AbstractAppDB.mapTable(Object.class, (DBTable) tables[1]);
        return tables;
    }

    /**
     * Runs its create or upgrade task where that task's own thread gets the database: once the
     * helper's transaction is done, before the constructor binds the tables.
     */
    static class UpgradeDB extends AbstractAppDB {
        /**
         * Filled by the test's executor instead of running the tasks; onOpen empties it.
         */
        static final List<Runnable> sTasks = new ArrayList<Runnable>();

        UpgradeDB(int version, File backupFile) {
            super(RuntimeEnvironment.getApplication(), "upgrade.db", version, null, backupFile);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            for (Runnable task : sTasks) {
                task.run();
            }
            // Cleared so that the next database does not run the same tasks again.
            sTasks.clear();
        }
    }

    @Test
    public void upgradeKeepsTheRowsOfEveryTable() throws Exception {
        // Tasks handed to AsyncTask are queued for UpgradeDB.onOpen rather than run at once.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                UpgradeDB.sTasks.add(task);
            }
        });
        File backup = new File(mTemp.getRoot(), "upgrade.zip");
        NoteTable[] tables = mapNotesAndTags();
        // Version 1 creates both tables; each then gets two rows.
        AbstractAppDB db = new UpgradeDB(1, backup);
        shadowOf(Looper.getMainLooper()).idle();
        for (NoteTable table : tables) {
            table.insert(new Note("first"));
            table.insert(new Note("second"));
        }
        db.close();

        tables = mapNotesAndTags();
        // Opening as version 2, with the backup file, goes through the upgrade path.
        db = new UpgradeDB(2, backup);
        shadowOf(Looper.getMainLooper()).idle();
        for (NoteTable table : tables) {
            // Both tables must still hold 2 rows: "notes" through its export and import, and
            // "tags" because its table is left alone.
            assertEquals(table.getTableName(), 2, table.count());
        }
        assertTrue(tables[0].mImportedTheUpgrade);
        db.close();
    }
}
