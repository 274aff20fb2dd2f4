/*
 * Binds a Playlist to a RecyclerView, one inflated rowLayout per track, and passes row taps and
 * context menu creation to the two listeners given at construction. The playlist may be null,
 * which shows an empty list, and can be replaced with setPlaylist. Each bind reads the title,
 * isOwned and the shared playbackState from the playlist, so a change to them shows only after the
 * affected rows are bound again.
 */
package turtle.rnb.onlinemusic.in;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in the screen's row layout: the title, and on the current track
 * its play state. A row tap and a row's context menu go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        /** position is RecyclerView.NO_POSITION (-1) for a row that is being removed. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the adapter does not track which positions differ between the
        // old and the new playlist.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView never calls onBindViewHolder, which
        // reads playlist without a null check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so the row gets the parent's layout params, but not attached,
        // since RecyclerView adds the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final TrackHolder holder = new TrackHolder(row);
        // The listeners are set once per holder and read getAdapterPosition when the event fires,
        // so a recycled or shifted row reports its current position, not the one it had when
        // created.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isOwned(position);
        // Set on every bind, not only for the current row, because holders are reused and a row
        // must lose the activated state it had for an earlier track.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        if (current && state == AudioService.PlaybackState.Playing) {
            holder.playState.setImageResource(R.drawable.ic_play);
            holder.playState.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.playState.setImageResource(R.drawable.ic_pause);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            // A recycled holder may still show the icon from its previous track, so it is hidden
            // here; INVISIBLE keeps its space so titles stay aligned.
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView playState;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            playState = (ImageView) row.findViewById(R.id.play_state);
        }
    }
}
