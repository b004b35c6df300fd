/*
 * Tests the Records list screen, opened from MainActivity on a temporary folder of four files. The
 * folder holds two MP3 records of different sizes and modification times, a .dat file and
 * take_raw.mp3. Only the two records are listed, newest first. Long-press menu items 0 to 3 view,
 * share, set as ringtone and delete. Every file is registered with ShadowMediaPlayer as 65000 ms
 * long.
 */
package com.dralatro.mp3recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;
	private Records records;
	private ListView list;

	/**
	 * Writes that many zero bytes and sets the modification time the list sorts on and shows as
	 * Date.
	 */
	private File file(String name, int bytes, long modified) throws Exception {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), new byte[bytes]);
		f.setLastModified(modified);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
		return f;
	}

	@Before
	public void openFromMainScreen() throws Exception {
		main = TestHost.startMain(folder.getRoot());
		// 2048 bytes shows as 2.0 KB and 100 as 100 bytes; the larger time puts new.mp3 first.
		file("old.mp3", 2048, 1000000000000L);
		file("new.mp3", 100, 1700000000000L);
		file("config.dat", 10, 1700000000000L);
		file("take_raw.mp3", 10, 1700000000000L);
		main.recordsClick(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Records is built from the very intent recordsClick started.
		records = Robolectric.buildActivity(Records.class, intent).setup().get();
		list = records.getListView();
	}

	private String rowText(int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Calls the long-click listener directly with a null view, then clicks menu item action. The
	 * dialog returned is whichever that action opened last.
	 */
	private AlertDialog longPress(int position, int action) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listShowsRecordsNewestFirstWithSizeAndDate() {
		// config.dat and take_raw.mp3 are both left out, leaving two rows.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("new.mp3", rowText(0, R.id.toptext));
		assertEquals("old.mp3", rowText(1, R.id.toptext));
		assertEquals("Size: 2.0 KB", rowText(1, R.id.centerText));
		assertEquals("Size: 100 bytes", rowText(0, R.id.centerText));
		assertEquals("Date: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1000000000000L)), rowText(1, R.id.bottomtext));
		assertEquals(RecorderSettings.storageDir, ((TextView) records.findViewById(R.id.textViewSubHeaderTile)).getText().toString());

		// newRecord finishes the list screen.
		records.newRecord(null);
		assertTrue(records.isFinishing());
	}

	@Test
	public void deleteAsksAndYesRemovesTheRecordWhileNoKeepsIt() {
		// Item 3 asks first; No leaves the file in place.
		longPress(1, 3).findViewById(R.id.btnNo).performClick();
		assertTrue(new File(folder.getRoot(), "old.mp3").exists());

		Handler first = records.updateHandler;
		AlertDialog confirm = longPress(1, 3);
		assertEquals("(old.mp3)", ((TextView) confirm.findViewById(R.id.txtName)).getText().toString());
		confirm.findViewById(R.id.btnYes).performClick();
		assertFalse(new File(folder.getRoot(), "old.mp3").exists());
		// Deleting through the confirm dialog also stops the old handler's update task; the list
		// is then read again.
		assertFalse(first.hasCallbacks(ReflectionHelpers.getField(records, "updateTask")));
		list = records.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("new.mp3", rowText(0, R.id.toptext));
	}

	@Test
	public void deleteAllKeepsOnlyDatFiles() {
		records.trashAllClick(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all records?", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
		confirm.findViewById(R.id.btnYes).performClick();
		// Everything but config.dat goes, take_raw.mp3 included, though the list never showed it.
		assertEquals(1, folder.getRoot().list().length);
		assertTrue(new File(folder.getRoot(), "config.dat").exists());
		assertEquals(0, records.getListView().getAdapter().getCount());
	}

	@Test
	public void toolbarWithNothingSelectedOnlyShowsAToast() {
		records.shareMeClick(null);
		assertEquals("Please select first a record in the list", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		records.trashMeClick(null);
		assertEquals("Please select first a record in the list", ShadowToast.getTextOfLatestToast());
		// With nothing selected, neither button starts an activity or deletes any of the four
		// files.
		assertEquals(null, shadowOf(records).getNextStartedActivity());
		assertEquals(4, folder.getRoot().list().length);
	}

	@Test
	public void longPressActionsPlayShareAndSetTheRingtone() {
		File old = new File(folder.getRoot(), "old.mp3");
		longPress(1, 0);
		Intent view = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/*", view.getType());
		assertEquals(Uri.fromFile(old), view.getData());

		// Item 1 starts a chooser whose inner intent carries the file in EXTRA_STREAM.
		longPress(1, 1);
		Intent chooser = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(old), share.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(1, 2);
		assertEquals("file://" + old.getPath(), RingtoneManager.getActualDefaultRingtoneUri(records, RingtoneManager.TYPE_RINGTONE).toString());
	}
}
