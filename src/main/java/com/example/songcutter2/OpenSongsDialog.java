/*
 * Shows a song picker dialog that lists MP3 audio found through MediaStore, lets the user filter
 * the list by typing, and reports the chosen file to a listener. Songs are loaded by getAllSongs
 * into a SongsAdapter shown in a ListView. The selectedIndex field is shared: the tap handler sets
 * it, getView reads it to highlight a row, a filter change clears it, and the OK handler uses it
 * to pick the reported item. show() rebuilds the list, search layout, adapter and buttons before
 * the dialog appears, so each showing reloads the songs.
 */
package com.example.songcutter2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pogerapp.songcutter.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OpenSongsDialog extends AlertDialog.Builder {

	private Context      context;
	private SongsAdapter adapter;
	private ListView     listView;
	/**
	 * Position in the adapter's current contents, or -1 for no selection. Filtering changes the
	 * contents and clears it.
	 */
	private int          selectedIndex = -1;
	private OpenDialogListener listener;

	/**
	 * Holds one list entry: name is the label "artist — title", and path is the file path from the
	 * DATA column.
	 */
	private class FileWrapper {
		String name;
		String path;
	}

	private class SongsAdapter extends ArrayAdapter<FileWrapper> {
		public SongsAdapter(Context context, List<FileWrapper> songs) {
			super(context, android.R.layout.simple_list_item_1, songs);
		}

		/**
		 * Views are recycled, so both branches set a background; otherwise a reused row could keep
		 * the old highlight.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView)super.getView(position, convertView, parent);
			String name = getItem(position).name;
			v.setText(name);
			if(selectedIndex ==position)
				v.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
			else
				v.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			return v;
		}
	}
	
	/**
	 * Returns a vertical layout holding only the search field, with a minimum height of 750;
	 * show() appends the list view after it.
	 */
	private LinearLayout createMainLayout(Context context) {
		
		LinearLayout main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setMinimumHeight(750);
		
		EditText searchEditText = new EditText(context);
		searchEditText.setHint(context.getResources().getString(R.string.search_string));
		
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void afterTextChanged(Editable s) {
				selectedIndex = -1;
				if(s.toString().isEmpty()){
					adapter.clear();
					adapter.addAll(getAllSongs());
					adapter.notifyDataSetChanged();
				} else {
					ArrayList<FileWrapper> songs = new ArrayList<FileWrapper>();
					songs.addAll(getAllSongs());
					Iterator<FileWrapper> iter = songs.iterator();
					while(iter.hasNext()){
						FileWrapper fileWrapper = iter.next();
						if(!fileWrapper.name.toLowerCase().contains(s.toString().toLowerCase())){
							iter.remove();
						}
					}
					adapter.clear();
					adapter.addAll(songs);
					adapter.notifyDataSetChanged();
				}
				
			}
		});
		
		main.addView(searchEditText);
		
		return main;
	}
	
	/**
	 * Returns this, so it can be chained with the other builder calls. The listener is read only
	 * when OK is pressed, so it can be set any time before that.
	 */
	public OpenSongsDialog setOpenDialogListener(OpenDialogListener listener){
		this.listener = listener;
		return this;
	}
	
	/**
	 * Returns external-storage songs first, then internal ones, in cursor order. Duplicates are
	 * kept.
	 */
	public ArrayList<FileWrapper> getAllSongs() {
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
		ArrayList<FileWrapper> items = new ArrayList<FileWrapper>();
			while (cursor.moveToNext()) {
				// Index 3 is DATA, 1 is ARTIST and 2 is TITLE, following the projection order.
				// Only paths ending in "mp3", ignoring case, are kept, so "/music/a.MP3" is
				// included.
				if(cursor.getString(3).toLowerCase().endsWith("mp3")){
					FileWrapper fileWrapper = new FileWrapper();
					fileWrapper.name = cursor.getString(1) +" — "+ cursor.getString(2);
					fileWrapper.path = cursor.getString(3);
					items.add(fileWrapper);
				}
					
			}
			cursor.close();
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, selection, null, null);
			while (cursor.moveToNext()) {
				if(cursor.getString(3).toLowerCase().endsWith("mp3")){
					FileWrapper fileWrapper = new FileWrapper();
					fileWrapper.name = cursor.getString(1) +" — "+ cursor.getString(2);
					fileWrapper.path = cursor.getString(3);
					items.add(fileWrapper);
				}
					
			}
			cursor.close();
		return items;
	}
	
	private ListView createListView(Context context){
		ListView listView = new ListView(context);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SongsAdapter adapter = (SongsAdapter) parent.getAdapter();
				if(position!=selectedIndex)
					selectedIndex = position;
				else selectedIndex = -1;
				adapter.notifyDataSetChanged();
			}
		});
		
		return listView;
	}

	public OpenSongsDialog(final Context context) {
		super(context);
		
		this.context = context;
		
		createMainLayout(context);
		
		listView = createListView(context);
		
		adapter = new SongsAdapter(context, getAllSongs());
		listView.setAdapter(adapter);

		this.setView(listView).setNegativeButton(R.string.cancel_string, null).setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectedIndex is a position in the current, possibly filtered, adapter contents,
				// so getItemAtPosition returns the row that is highlighted.
				if(selectedIndex>-1 && listener!=null){
					FileWrapper file = (FileWrapper) listView.getItemAtPosition(selectedIndex);
					listener.OnSelectedSong(file.path, file.name);
				}
			}
			
		});

	}
	
	/**
	 * Replaces the listView and adapter fields and the view set by the constructor, so the OK
	 * handler below reads from this new list.
	 */
	@Override
	public AlertDialog show() {
		listView = createListView(context);

		LinearLayout mainLayout = createMainLayout(context);
		mainLayout.addView(listView);
				
		adapter = new SongsAdapter(context, getAllSongs());
		listView.setAdapter(adapter);
		
		this.setView(mainLayout).setNegativeButton("cancel", null).setPositiveButton("ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(selectedIndex>-1 && listener!=null){
					FileWrapper file = (FileWrapper) listView.getItemAtPosition(selectedIndex);
					listener.OnSelectedSong(file.path, file.name);
				}
			}
			
		});
		
		return super.show();
	}
	
	public interface OpenDialogListener {
		void OnSelectedSong(String path, String name);
	}
}
