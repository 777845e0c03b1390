/*
 * Shows the rows of a Playlist that setPlaylist can swap, redrawing every row including the
 * marker. Taps and context menus go to the two listeners as adapter positions, and the row whose
 * position equals the playlist's current index is marked.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each track's title and description, with the current track marked. A tap
 * plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View nowPlaying;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			nowPlaying = row.findViewById(R.id.now_playing);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Having no playlist shows an empty list rather than failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time, not when the holder was made, so recycled rows
				// report their present track. It can be RecyclerView.NO_POSITION while a change is
				// pending.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A track without a title shows its URL instead.
		holder.title.setText(item.title.length() > 0 ? item.title : item.url);
		holder.description.setText(item.description);
		// GONE removes the description's space from rows that have none.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = position == playlist.getCurrentIndex();
		// INVISIBLE, unlike GONE, keeps the marker's space, so titles line up across rows.
		holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The activated state lets state-list drawables in the row highlight the current track.
		holder.itemView.setActivated(current);
	}
}
