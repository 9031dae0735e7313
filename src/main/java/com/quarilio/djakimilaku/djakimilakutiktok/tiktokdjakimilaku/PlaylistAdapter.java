/*
 * Binds a Playlist to a RecyclerView. The item count and the rows come from the playlist, which
 * setPlaylist can swap out, and each row view is inflated from the layout resource given to the
 * constructor. Each created holder gets its click and context-menu listeners once. They read the
 * holder's adapter position when the event fires, so they report where the row is at that moment,
 * not where it was first bound.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track with its title and description. The
 * playlist's current track has its row activated. A tap and the creation of a row's context menu
 * are passed on to the listeners with the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Told when a row is tapped. */
	public interface PlaylistItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface PlaylistContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** Holds the views of one row. */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;

	private final PlaylistItemClickListener clickListener;

	private final PlaylistContextMenuListener contextMenuListener;

	/**
	 * The layout must contain views with the ids title and description, because ViewHolder looks
	 * both up in every inflated row.
	 */
	private final int rowLayoutResId;

	/**
	 * May be null. getItem and getItemCount then treat the list as empty, so RecyclerView never
	 * asks onBindViewHolder for a row.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
			PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist (or none) and redraws the list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole content may differ, so every row is invalidated rather than reporting single
		// changes.
		notifyDataSetChanged();
	}

	/** The track at the position, or null without a playlist or for a position outside it. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
				// removed or a data change is still pending layout, and the listener receives that
				// value as it is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});

		// A long press shows the row's context menu; the activity receives the chosen item.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, which is non-zero only with a
		// playlist, so playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		// Marks the playlist's current track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
