/*
 * Drives the dialog shown after a take is stopped. A named save must move the temporary take to
 * the chosen name and insert a media store row. A blank name must leave the file in place, and
 * cancel must delete it. A fake provider under the media store authority records every insert in
 * static lists, which setup empties before each test.
 */
package com.dralatro.mp3recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveDialogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;
	private File take;
	private AlertDialog dialog;

	/**
	 * The device's media library, taking file paths as it does for an app with legacy storage
	 * (Robolectric's own refuses them).
	 */
	public static class MediaLibrary extends ContentProvider {
		/**
		 * Static so the tests can read what the app inserted; each insert appends to both lists at
		 * the same index.
		 */
		static final List<Uri> uris = new ArrayList<>();
		static final List<ContentValues> inserts = new ArrayList<>();

		public Uri insert(Uri uri, ContentValues values) {
			uris.add(uri);
			inserts.add(values);
			// Ids count from one, so the first insert returns the content URI with /1 appended.
			return ContentUris.withAppendedId(uri, inserts.size());
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void recordAndStop() throws Exception {
		// The lists are static and outlive each test, so they are emptied before the provider is
		// registered.
		MediaLibrary.uris.clear();
		MediaLibrary.inserts.clear();
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		main = TestHost.startMain(folder.getRoot());
		TestHost.recordTake(main, 3);
		// The recorder's temporary file; the tests expect it here until the dialog saves or
		// cancels it.
		take = new File(folder.getRoot(), "record_temp.mp3");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void namedSaveRenamesTheTakeAndAddsItToTheLibrary() {
		// Read before saving, because the take is then renamed away and this path holds no file.
		long length = take.length();
		((EditText) dialog.findViewById(R.id.tbName)).setText("talk");
		dialog.findViewById(R.id.checkBoxAddLibrary).performClick();
		dialog.findViewById(R.id.bSave).performClick();

		assertFalse(dialog.isShowing());
		assertFalse(take.exists());
		File saved = new File(folder.getRoot(), "talk.mp3");
		assertEquals(length, saved.length());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaLibrary.uris.get(0));
		ContentValues values = MediaLibrary.inserts.get(0);
		assertEquals("talk.mp3", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/mp3", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(saved.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
		// Integer division drops the fraction before scaling: a 70000-byte file gives 560000 /
		// 160000 = 3, so 3000 is expected, not 3500.
		assertEquals(length * 8 / 160000 * 1000, (long) values.getAsLong(MediaStore.Audio.AudioColumns.DURATION));
	}

	@Test
	public void blankNameKeepsTheTakeAndCancelDeletesIt() throws Exception {
		((EditText) dialog.findViewById(R.id.tbName)).setText("  ");
		dialog.findViewById(R.id.bSave).performClick();
		assertTrue(take.exists());
		assertTrue(MediaLibrary.inserts.isEmpty());

		// The second take reuses the same temporary path and its dialog becomes the latest one, so
		// cancelling it must delete that file.
		TestHost.recordTake(main, 2);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		second.findViewById(R.id.bCancel).performClick();
		assertFalse(second.isShowing());
		assertFalse(take.exists());
	}
}
