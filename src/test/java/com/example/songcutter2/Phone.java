package com.example.songcutter2;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The launcher: plays the phone's part under Robolectric and starts the app.
 * mvn -B test -Dtest=Phone -Dsongs=DIR puts each MP3 file of DIR into the media store stand-in,
 * starts MainActivity and saves a picture of its screen to target/phone.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	/**
	 * Registers the media store, lets the player play any file and makes /sdcard, then puts each MP3
	 * file of dir into the store as the media scanner would, its name read as "Artist - Title.mp3".
	 */
	static void boot(File dir) {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		new File("/sdcard").mkdirs();
		File[] songs = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp3"));
		Arrays.sort(songs);
		for (File song : songs) {
			String[] name = song.getName().replaceFirst("(?i)\\.mp3$", "").split(" - ", 2);
			store(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getAbsolutePath(),
					name.length == 2 ? name[0] : MediaStore.UNKNOWN_STRING, name[name.length - 1]);
		}
	}

	/** Puts a song into the media store's volume. */
	static void store(Uri volume, String path, String artist, String title) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
	}

	@Test
	public void start() throws Exception {
		boot(new File(System.getProperty("songs", ".")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/phone.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen: " + file.getAbsolutePath());
	}
}
