package com.brivario.nissasabyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the three player screens share: a two-column grid of the playlist that their playlist
 * manager loads, or expands from resources and saves when there is no saved file yet. A tap plays
 * an item, a long press shows its track information (dialog 3 while it is read, then dialog 2).
 */
abstract class PlayerActivity extends Activity {
    /**
     * Key prefix of the extras sent with the EXPAND request.
     */
    private static final String EXTRA = "com.brivario.nissasabyan.PlaylistManager.extra.";

    private final Class<?> manager;
    private final String prefix;
    /**
     * One saved playlist file per concrete screen, named after its class: a subclass Foo uses
     * "Foo.playlist".
     */
    private final String file = getClass().getSimpleName() + ".playlist";
    private RecyclerView grid;

    /** The track information that dialog 2 shows. */
    String infoText = "";

    /**
     * NOT_LOADED starts expansion; LOADED and EXPANDED both redraw from getPlaylist.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(getPlaylist());
            }
        }
    };

    /**
     * prefix must end with a dot, since action names are appended to it directly.
     */
    PlayerActivity(Class<?> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** Resolves the item with this screen's resolve listener. */
    abstract void resolve(AudioItem item);

    /** Reads the item's tags with this screen's info listener, fallback and failure runnable. */
    abstract void loadTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Harmless to intents without categories, and needed for any sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(file));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // Sets a playlist with the resource id and name but no items yet; the tracks come from the
        // arrays sent below.
        setPlaylist(new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        // The four arrays are matched by index; FILENAME is the same file onCreate asks to load.
        startService(new Intent(prefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(final Playlist playlist) {
        // Each call replaces the adapter, bound to this playlist object.
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return playlist.items.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // This layout's root is a TextView, which the cast in onBindViewHolder relies on.
                View cell = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, hence the empty subclass.
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = playlist.items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resolve(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Dialog 2 is made anew for each item, with the text composed for it.
                        removeDialog(2);
                        showDialog(3);
                        loadTrackInfo(item);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        });
    }

    void play(ResolvedItem resolvedItem) {
        startService(new Intent(AudioService.ACTION_PLAY, resolvedItem.uri, this, AudioService.class));
    }

    /** A line of the info text from a format with one %1$s, or nothing for an empty value. */
    String line(int format, String value) {
        // Every line starts with a newline; null or "" adds nothing, so absent tags leave no empty
        // line.
        return value == null || value.isEmpty() ? "" : "\n" + getString(format, value);
    }

    /** The title bar shows the track title when its info is ready, else the app name. */
    void showInfoState(boolean ready, String title) {
        setTitle(ready ? title : getString(R.string.app_name));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // infoText is read only when the dialog is created, so set it before showDialog(2).
            return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // No buttons; it stays until code or the back key dismisses it.
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }
}
