package com.example.songcutter2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pogerapp.songcutter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 1000 frames of 1152 samples at 44100 Hz: 26.122 s. */
	byte[] help = CheapMP3Test.mpeg1Frames(1000);
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/** The offset and length of each setDataSource(fd, offset, length) once spyOnPlayer ran. */
	List<long[]> played = new ArrayList<long[]>();
	/**
	 * deleteTheCut removes this file after each test, so a test that expects no cut never sees one
	 * left by another.
	 */
	File saved = new File("/sdcard/songcutter-test.mp3");

	@Before
	public void startTheApp() throws IOException {
		// Phone.boot splits these names at " - " into artist and title, which the song list shows
		// joined by an em dash.
		CheapMP3Test.file(folder.getRoot(), "The Beatles - Help.mp3", help);
		CheapMP3Test.file(folder.getRoot(), "Queen - Bohemian Rhapsody.mp3", CheapMP3Test.mpeg1Frames(10));
		Phone.boot(folder.getRoot());
		// Besides the two external MP3s, the store gets an internal MP3 and an external .ogg row,
		// which the song list is expected to leave out.
		Phone.store(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "/system/media/audio/ring.mp3", "Phone", "Ring");
		Phone.store(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.ogg", "Band", "Ogg song");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void deleteTheCut() {
		saved.delete();
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses.
	 */
	static Object field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	String circleText() throws ReflectiveOperationException {
		return (String) field(activity.csb, "textInCircle");
	}

	int playIcon() {
		// Robolectric's shadow reports the resource id the play button's current drawable was
		// created from.
		return shadowOf(activity.playButton.getDrawable()).getCreatedFromResId();
	}

	/** The song list of the dialog that the menu's open item shows. */
	ListView openSongs() {
		shadowOf(activity).clickMenuItem(R.id.open_file);
		// Child 0 of the dialog's layout is the search box and child 1 the song list.
		return (ListView) songsDialogLayout().getChildAt(1);
	}

	LinearLayout songsDialogLayout() {
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return labels;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work posted by the click before the test goes on.
		shadowOf(getMainLooper()).idle();
	}

	/** Taps each row in turn, then OK. */
	void choose(int... rows) {
		ListView list = openSongs();
		for (int row : rows)
			list.performItemClick(null, row, row);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** Draws the bar, touches its start thumb and moves it to the bottom of the circle. */
	void touchStartThumbAndMoveDown() throws ReflectiveOperationException {
		CircularSeekBar csb = activity.csb;
		// x1 and y1 are read only after the bar has drawn onto a bitmap of its own size; the drag
		// then goes from there to the bottom centre of the view.
		csb.draw(new Canvas(Bitmap.createBitmap(csb.getWidth(), csb.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = (Float) field(csb, "x1"), y = (Float) field(csb, "y1");
		csb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		csb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, csb.getWidth() / 2, csb.getHeight() - 1, 0));
	}

	void release() {
		activity.csb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Records the offset and length of each byte range that the player is given. */
	void spyOnPlayer() {
		// Swapped in after the song is chosen, so only later setDataSource calls are recorded; the
		// override passes each call on, so the shadow player still gets its source.
		activity.mp = new MediaPlayer() {
			@Override
			public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
				played.add(new long[] { offset, length });
				super.setDataSource(fd, offset, length);
			}
		};
	}

	AlertDialog cutTo(String name) {
		activity.cutButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.filename_edittext)).setText(name);
		// The dialog stays open for the caller to press a button.
		return dialog;
	}

	@Test
	public void startsWithAnEmptyRangeAndEverythingOff() throws ReflectiveOperationException {
		assertEquals("   0:000 \u2013 0:000", circleText());
		assertEquals("", activity.fileNameTV.getText().toString());
		assertFalse(activity.playButton.isEnabled());
		assertFalse(activity.cutButton.isEnabled());
		touchStartThumbAndMoveDown();
		// Even with no song loaded, the drag still changes startAngle.
		assertEquals(240.0, field(activity.csb, "startAngle"));
	}

	@Test
	public void openListsTheMp3SongsExternalFirstAndEnablesTheButtons() {
		// The .ogg row is absent, and the internal row follows both external ones.
		assertEquals(Arrays.asList("Queen \u2014 Bohemian Rhapsody", "The Beatles \u2014 Help", "Phone \u2014 Ring"),
				labels(openSongs()));
		// Merely opening the dialog enables both buttons.
		assertTrue(activity.playButton.isEnabled());
		assertTrue(activity.cutButton.isEnabled());
	}

	@Test
	public void searchKeepsTheSongsWhoseLabelContainsTheTextIgnoringCase() {
		ListView list = openSongs();
		EditText search = (EditText) songsDialogLayout().getChildAt(0);
		search.setText("BEAT");
		assertEquals(Arrays.asList("The Beatles \u2014 Help"), labels(list));
		search.setText("");
		// Clearing the search brings all three rows back.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 2, 2);
		search.setText("BEAT"); // the list shrinks, so no row stays selected
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", activity.fileNameTV.getText().toString());
	}

	@Test
	public void choosingASongShowsItsLengthAndName() throws ReflectiveOperationException {
		choose(1);
		// Row 1 is the 1000-frame song, and the range spans all of it.
		assertEquals("   0:000 \u2013 0:261", circleText());
		assertEquals("The Beatles \u2014 Help", activity.fileNameTV.getText().toString());
	}

	@Test
	public void okWithoutASelectedRowChangesNothing() throws ReflectiveOperationException {
		choose(1, 1); // the second tap clears the selection
		assertEquals("   0:000 \u2013 0:000", circleText());
		assertEquals("", activity.fileNameTV.getText().toString());
	}

	@Test
	public void draggingAThumbStopsPlaybackAndReleasingPlaysTheNewRange() throws ReflectiveOperationException {
		choose(1);
		spyOnPlayer();
		activity.playButton.performClick();
		touchStartThumbAndMoveDown();
		// The drag stops the playback that the click started.
		assertFalse(activity.mp.isPlaying());
		assertEquals(R.drawable.play_button, playIcon());
		assertEquals("   0:131 \u2013 0:261", circleText());
		release();
		// played.get(0) is the range of the click before the drag; index 1 is the replay on
		// release, starting at frame 500 of 1000.
		assertTrue(activity.mp.isPlaying());
		// frames 500 to 1000 of 417 bytes each
		assertArrayEquals(new long[] { 500 * 417, 500 * 417 }, played.get(1));
	}

	@Test
	public void playPlaysTheSelectedBytesUntilStoppedOrEnded() {
		choose(1);
		spyOnPlayer();
		activity.playButton.performClick();
		// The first range is the whole file: offset 0 and 1000 * 417 = 417000 bytes.
		assertArrayEquals(new long[] { 0, help.length }, played.get(0));
		assertTrue(activity.mp.isPlaying());
		assertEquals(R.drawable.stop_button, playIcon());
		activity.playButton.performClick();
		assertFalse(activity.mp.isPlaying());
		assertEquals(R.drawable.play_button, playIcon());

		activity.playButton.performClick();
		// Phone.boot gives every source a duration of 1000 ms, so idling 2 s runs past the end.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the player reaches the end
		assertEquals(R.drawable.play_button, playIcon());

		activity.playButton.performClick();
		// Pausing the activity stops the player, and after resume the icon shows play again.
		controller.pause();
		assertFalse(activity.mp.isPlaying());
		controller.resume();
		assertEquals(R.drawable.play_button, playIcon());
	}

	@Test
	public void cutWritesTheSelectedFramesToSdcard() throws IOException {
		choose(1);
		activity.cutButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.filename_edittext);
		// The suggested name is cutted_ followed by the song's label.
		assertEquals("cutted_The Beatles \u2014 Help", name.getText().toString());
		name.setText("songcutter-test");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// With the range left untouched, the cut holds all 1000 frames, byte for byte the source
		// file.
		assertArrayEquals(help, Files.readAllBytes(saved.toPath()));
		assertEquals(activity.getString(R.string.saved_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cutDoesNothingBeforeASongOrOnCancelAndTellsOfAFailedWrite() {
		openSongs();
		AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
		// The song list enabled the cut button, yet with no song chosen the click opens no new
		// dialog.
		activity.cutButton.performClick();
		assertSame(songs, ShadowAlertDialog.getLatestAlertDialog());

		choose(1);
		// Cancel writes nothing and shows no toast.
		click(cutTo("songcutter-test"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(saved.exists());
		assertNull(ShadowToast.getLatestToast());

		// A name through folders that do not exist makes the write fail and shows the error toast.
		click(cutTo("no/such/folder"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.file_save_error_string), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTickedRingtoneBoxMakesTheCutTheDefaultRingtone() {
		choose(1);
		AlertDialog dialog = cutTo("songcutter-test");
		((CheckBox) dialog.findViewById(R.id.ringtone_checkbox)).setChecked(true);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The cursor comes from querying the default ringtone Uri itself, so the cut must have
		// been stored as its own row.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = activity.getContentResolver().query(ringtone, new String[] { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(saved.getPath(), row.getString(0));
			assertEquals(1, row.getInt(1));
			assertEquals(1, row.getCount());
		}
	}
}
