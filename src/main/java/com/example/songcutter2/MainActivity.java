/*
 * Lets the user open an MP3, pick a start and an end on the CircularSeekBar, play that span, and
 * save it as a new file that can also be set as the default ringtone. Choosing a song parses it
 * with CheapMP3 to find its length in seconds, and the seek bar listener copies the ring's
 * positions into startOfSong and endOfSong. play and the save dialog turn those seconds into frame
 * indices with secondsToFrames, which relies on sampleRate and samplesPerFrame from the parsed
 * file. One MediaPlayer is shared throughout, and mpIsPlaying records whether it has been started.
 * Touching the ring stops playback, and releasing it plays the new range.
 */
package com.example.songcutter2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pogerapp.songcutter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MainActivity extends Activity {

	CircularSeekBar csb;
	OpenSongsDialog osd; 
	CheapMP3 soundFile;
	
	CheapSoundFile csf; 
    CheapSoundFile.ProgressListener listener;
    TextView tv = null;
    
    TextView fileNameTV;

    File file;
    ImageButton ofdButton = null;
    ImageButton playButton = null;
    ImageButton cutButton = null;
    
	MediaPlayer mp; 
    MediaPlayer.OnCompletionListener  mpListener;
    AdView adView;
	/**
	 * Selection bounds in seconds, written by the song-selection and seek bar callbacks and read
	 * by play and the save dialog.
	 */
	double startOfSong = 0, endOfSong = 0;	
	double sampleRate = 0, samplesPerFrame = 0;
	
	/**
	 * play uses this flag to decide between starting and stopping; completion, seekBarDown, the
	 * cut button and onPause all clear it.
	 */
	boolean mpIsPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
	    adView = this.findViewById(R.id.adView);
	    AdRequest adRequest =new AdRequest.Builder().build();	       	       
	    adView.loadAd(adRequest);
		
	    setRequestedOrientation (android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		csb = findViewById(R.id.csb);	
		csb.setContext(this);		
		csb.setTextInCircle(TimeToText(0, 0));
		// The ring ignores touches until a song has loaded.
		csb.setEnabled(false);
		
		mp = new MediaPlayer();  
		mpListener = new MediaPlayer.OnCompletionListener() {  
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {  
            	mpIsPlaying = false;
            	playButton.setImageResource(R.drawable.play_button);
            }  
        };
        mp.setOnCompletionListener(mpListener);
        
		fileNameTV = findViewById(R.id.file_name_tv); 
		
		osd = new OpenSongsDialog(this);
		osd.setOpenDialogListener(new OpenSongsDialog.OpenDialogListener() {						
			@Override
			public void OnSelectedSong(String songFile, String songName) {
				file = new File(songFile);
				csb.refresh();
				csb.setEnabled(true);
													
				mp.reset();
				try {
					csf = CheapMP3.create(file.getAbsolutePath(), listener);
					sampleRate = csf.getSampleRate();
			    
			    // For example, 44100 Hz and 1152 samples per frame give about 0.0261 s per frame,
			    // so 10000 frames make about 261 s. A sample rate of 0 leaves the length at 0.
			    samplesPerFrame = csf.getSamplesPerFrame();
			    double secPerFrame = 0;
			    if(sampleRate>0){
			    	secPerFrame = samplesPerFrame / sampleRate;
			    }
			    
			    // Update the info display.
				double songLen = secPerFrame * csf.getNumFrames();
				// After the refresh above, this puts the start at 0 and the end at the full
				// length.
				csb.setFullProgress(songLen);
				startOfSong = 0;
				endOfSong = songLen;
				csb.setTextInCircle(TimeToText(0, songLen));
				fileNameTV.setText(songName);
				
				} catch (FileNotFoundException e1) {					
					e1.printStackTrace();
					// If parsing fails, the ring is disabled and its length set to 0, which also
					// makes the cut button's length check fail.
					csb.setEnabled(false);
					csb.setFullProgress(0);
				} catch (IOException e1) {
					e1.printStackTrace();
					csb.setEnabled(false);
					csb.setFullProgress(0);
				}				
				// The whole file is set as the source here, but play resets the player and sets
				// its own source before every start.
				try {
					mp.reset();  
	            	mp.setOnCompletionListener(mpListener); 
					mp.setDataSource(songFile);
		        } catch (IllegalArgumentException e) {  
		            e.printStackTrace();  
		        } catch (SecurityException e) {  
		            e.printStackTrace();  
		        } catch (IllegalStateException e) {  
		            e.printStackTrace();  
		        } catch (IOException e) {  
		            e.printStackTrace();  
		        }
			}
		});	
		
		csb.setSeekBarChangeListener(new CircularSeekBar.SeekBarChangeListener() {			
			@Override
			public void seekBarUp() {
				// seekBarDown has already stopped the player and cleared mpIsPlaying, so this call
				// takes play's start branch with the new range.
				play();
			}
			@Override
			public void seekBarDown() {
				mpIsPlaying = false;
				playButton.setImageResource(R.drawable.play_button);
				mp.stop();
			}
			@Override
			public void SeekBarValueChanged(double startProgress, double endProgress) {
				startOfSong = startProgress;
				endOfSong = endProgress;				
				csb.setTextInCircle(TimeToText(startProgress, endProgress));				
			}
		});
		
		playButton = findViewById(R.id.play_button);
		// Both buttons stay disabled until the open-file menu item is chosen.
		playButton.setEnabled(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();				
			}
		});
		
		cutButton = findViewById(R.id.cut_button);
		cutButton.setEnabled(false);
		cutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(csb.getFullProgress()>0){
					mpIsPlaying = false;
					playButton.setImageResource(R.drawable.play_button);
					mp.stop();	
					createSaveDialog().show();
				}				
			}
		});
		
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void play(){  
        try { 
	        if(!mpIsPlaying){
	        	int start = secondsToFrames(startOfSong);
	    		int end = secondsToFrames(endOfSong);
	    		
	    		// Frame indices become byte offsets in the file, so only the selected span is
	    		// handed to the player.
	    		int startByte = csf.getSeekableFrameOffset(start);
	    		int endByte = csf.getSeekableFrameOffset(end);
	    		
	        	mp.reset();
	    		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    	try{	
			    	try{
			    		mp.reset();
		        		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);				    		
			    		FileInputStream subsetInputStream = new FileInputStream(file.getAbsolutePath());
			    		// The offset and length limit the source to the bytes from startByte to
			    		// endByte, so playback ends at the end of the selection.
			    		mp.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
			    		subsetInputStream.close();
			        	mp.prepare();
			        	mPlayStartOffset = (int) (startOfSong * 1000);
					} catch (Exception e){
						 System.out.println("Exception trying to play file subset");
					     mp.reset();
					     mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					     mp.setDataSource(file.getAbsolutePath());
					     mp.prepare();
					     mPlayStartOffset = 0;
				    }
					// When startOfSong is 0 this also runs in the span case, with a seek target of
					// 0.
					if(mPlayStartOffset == 0){
				    	mp.seekTo((int)(startOfSong * 1000));
					}
					
	            	mp.setOnCompletionListener(mpListener);  
	            	mp.start(); 
	            	mpIsPlaying = true;
	            	playButton.setImageResource(R.drawable.stop_button);
		    	}  catch (FileNotFoundException e) {			
		    		Toast.makeText(getApplicationContext(), R.string.smth_is_wring_string, Toast.LENGTH_SHORT).show();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.smth_is_wring_string, Toast.LENGTH_SHORT).show();
				} catch (IllegalStateException e) {
					Toast.makeText(getApplicationContext(), R.string.smth_is_wring_string, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), R.string.smth_is_wring_string, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	        }else{  
	        	mpIsPlaying = false;
	        	playButton.setImageResource(R.drawable.play_button);
	            mp.stop();  
	        }  
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
	
	
	public AlertDialog createSaveDialog() {    

		AlertDialog.Builder b = new AlertDialog.Builder(this);  
	    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = factory.inflate(R.layout.save_dialog, null, false);
	    
	    final EditText fileName = view.findViewById(R.id.filename_edittext);
	    // The suggested name is the shown song name with a "cutted_" prefix; ".mp3" is added when
	    // the file is saved.
	    fileName.setText("cutted_" + fileNameTV.getText());
	    final CheckBox cbRingtone = view.findViewById(R.id.ringtone_checkbox);
	    
    	b.setTitle(R.string.save_file_string)
	    .setView(view)
	    .setNegativeButton(R.string.cancel_string, null)
	    .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
	   
	    	@Override  
	        @SuppressLint("SdCardPath")
	        public void onClick(DialogInterface dialog, int which) 
	        {  	    		
	    		// The conversion is repeated here because the selection may have changed since the
	    		// last play.
	    		int start = secondsToFrames(startOfSong);
	    		int end = secondsToFrames(endOfSong);
	    		
	    		try {
	    			File f = new File("/sdcard/", fileName.getText().toString() + ".mp3");
	    			
	    			// WriteFile takes a start frame and a frame count, so a selection from frame
	    			// 1148 to 2297 writes 1149 frames.
	    			csf.WriteFile(f, start, end-start);	      
	    			Toast.makeText(getApplicationContext(), R.string.saved_string, Toast.LENGTH_SHORT).show();		    			
	    			
	    			ContentValues values = new ContentValues();			
	    			values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
	    			values.put(MediaStore.MediaColumns.TITLE, fileName.getText().toString());
	    			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	    			values.put(MediaStore.Audio.Media.ARTIST, "Song cutter");
	    			
	    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
				    // The media store values are built on every save, but they are inserted only
				    // when the ringtone box is checked. The returned URI then becomes the default
				    // ringtone.
				    if(cbRingtone.isChecked()){
					    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					    
					    Uri newUri = getContentResolver().insert(uri, values);
					    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
				    }
				    
	    		} catch (IOException e) {			     
	    			Toast.makeText(getApplicationContext(), R.string.file_save_error_string, Toast.LENGTH_SHORT).show();		    			
				}
	        }  
	    }); 
    	return b.create(); 
    }  

	@Override
	public void onPause(){
		super.onPause();
		if(adView != null)
			adView.pause();
		// Playback stops when the activity is paused, so onResume can safely show the play icon.
		if(mpIsPlaying == true){
			mp.stop();	
			mpIsPlaying = false;
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		if(adView != null)
			adView.resume();
		playButton.setImageResource(R.drawable.play_button);
	}
	@Override
	protected void onDestroy(){
		if(adView != null)
			adView.destroy();
		// After release the player cannot be used again.
		mp.release();
		super.onDestroy();
	}
	
	int mPlayStartOffset;	
	
	public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame. 30 s at 44100 Hz and 1152 samples per frame is 1148.44, and
        // adding 0.5 then truncating gives 1148.
        return (int)(seconds * sampleRate / samplesPerFrame + 0.5);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
		case R.id.open_file:
			osd.show();
			// The buttons are enabled as soon as the dialog opens, before any song has been
			// chosen.
			playButton.setEnabled(true);
			cutButton.setEnabled(true);
			return  true;
		default:
			return super.onOptionsItemSelected(item);
		}	
	}

	/**
	 * Each time becomes whole minutes plus seconds divided by 100, printed with three decimals,
	 * and the locale's '.' or ',' is turned into ':'. For example, 125.4 s gives 2 + 0.054, shown
	 * as "2:054", meaning 2 min 05.4 s. The start is padded to 8 characters and the end to 5.
	 */
	private String TimeToText(double startProgress, double endProgress) {
		double startSeconds = (startProgress % 60) * 0.01;
		double startMinutes = startProgress / 60.0;
		
		double endSeconds = (endProgress % 60) * 0.01;
		double endMinutes = endProgress / 60.0;
		
		double startTime = ((int)startMinutes) + startSeconds;
		double endTime = ((int)endMinutes) + endSeconds;
		return String.format("%8.3f", startTime).replace('.', ':').replace(',', ':') + 
				" \u2013 " 
		+ String.format("%5.3f", endTime).replace('.', ':').replace(',', ':');
	}
}
