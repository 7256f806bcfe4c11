/*
 * Lists the song history. The adapter is bound once, in onCreateView, to the songs list. Each
 * onResume starts a worker thread that fetches "History" and turns every track into a Song,
 * splitting its title on " - " as the player service does. The worker then swaps the list contents
 * on the UI thread, so the adapter sees the new entries only after notifyDataSetChanged.
 */
package com.calteto.mf5ebb3bcc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();
    View rootView;
    /**
     * Kept from onAttach for runOnUiThread; set only when the context is an Activity.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.song_history, container, false);
        // Init
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Every resume fetches again, so returning to the screen refreshes the list.
        getHistory();
        super.onResume();
    }

    private void initListView(){
        // The adapter gets the songs list itself, so later clear and addAll on that list are what
        // the ListView shows.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    /**
     * The fetch runs on a worker thread into a list of its own. The shared songs list is refilled
     * from it, and the adapter told, on the UI thread.
     */
    private void getHistory() {
        Thread t = new Thread() {
            public void run() {

                // Get Data
                JSONObject data = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();
                // A null response leaves the shown list unchanged.
                if (data != null) {
                    try {
                        // A missing "tracks" array or title throws JSONException before the UI
                        // update, so the old list stays.
                        JSONArray tracks = data.getJSONArray("tracks");

                        final ArrayList<Song> fetched = new ArrayList<>();

                        for ( int i = 0 ; i < tracks.length() ; i++) {

                            JSONObject track = tracks.getJSONObject(i);


                            String songTitle, artistName;
                            // "Artist - Song" becomes title "Song" and artist "Artist"; a title
                            // without " - " is used whole, with an empty artist.
                            if (!track.getString("title").contains(" - ")) {
                                songTitle = track.getString("title");
                                artistName = "";
                            } else {
                                String[] trackSplit = track.getString("title").split(" - ");
                                if (trackSplit.length == 0) {
                                    songTitle = "";
                                    artistName = "";
                                } else if (trackSplit.length == 1) {
                                    songTitle = trackSplit[0];
                                    artistName = "";
                                } else {
                                    songTitle = trackSplit[1];
                                    artistName = trackSplit[0];
                                }
                            }

                            // Artwork URLs are read only for a live stream; otherwise each Song
                            // gets an empty image URL. Big image and time are always empty here.
                            if (configSingleton.getLive()) {
                                fetched.add(new Song(songTitle, artistName, track.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(songTitle, artistName, "", "", ""));
                            }

                        }

                        // The shown list changes, and notifyDataSetChanged runs, only on the UI
                        // thread that owns the ListView.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }};

        t.start();
    }
}
