package com.ralvetia.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ralvetia.android.apps.looksee.TestFrames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    static class NoteTable extends DBTable<Note> {
        NoteTable() {
            super("notes", new String[] { "_id", "text" });
        }

        @Override
        protected String[] getCreateTableSql(Context context) {
            return new String[] { "create table notes (_id integer primary key autoincrement, text text)" };
        }

        @Override
        protected String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) {
            return new String[0];
        }

        @Override
        protected Note onPostInsert(Note item, long newId) {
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
            note.id = c.getLong(0);
            note.text = c.getString(1);
            return note;
        }

        @Override
        public ContentValues populate(ContentValues v, Note note) {
            v.put("text", note.text);
            return v;
        }
    }

    static class NotesDB extends AbstractAppDB {
        NotesDB(Context context, Listener listener) {
            super(context, "notes.db", 1, listener, null);
        }
    }

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void mappedTableIsCreatedUsedBackedUpAndRestored() throws Exception {
        TestFrames.runTasksInline();
        final List<String> events = new ArrayList<String>();
        AbstractAppDB.mapTable(Note.class, new NoteTable());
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[before, after, opened]", events.toString());

        NoteTable notes = db.getTable(Note.class);
        Note first = notes.insert(new Note("first"));
        notes.insert(new Note("second"));
        assertEquals(2, notes.count());
        assertEquals("first", notes.findById(first.id).text);
        first.text = "changed";
        notes.update(first);
        assertEquals("changed", notes.findById(first.id).text);
        assertEquals(2, notes.findAll().size());

        File backup = new File(mTemp.getRoot(), "backup/notes.zip");
        db.exportDataTo(backup);
        notes.delete(first);
        assertNull(notes.findById(first.id));
        notes.deleteAll();
        assertEquals(0, notes.count());

        db.importDataFrom(backup);
        assertEquals(2, notes.count());
        assertEquals("changed", notes.findById(first.id).text);
        assertTrue(db.findTableByTableName("notes") == notes);
        db.close();
    }
}
