/*
 * Binds a Playlist to a RecyclerView. Each row shows the item's title and, when a CacheStore is
 * set, the label of that item's cache status, and it passes taps and context-menu requests to the
 * two listeners by position. Replacing the playlist or the cache redraws every row.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and, when a cache is set, its cache status label.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

	public interface EpisodeClickListener {
		void onEpisodeClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.item_title);
			status = (TextView) itemView.findViewById(R.id.item_status);
		}
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Package-visible and may be null, in which case the list shows no rows.
	 */
	Playlist playlist;
	private CacheStore cache;

	public PodcastAdapter(Context context, EpisodeClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, CacheStore cache) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * A null cache hides the status labels.
	 */
	public void setCache(CacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		return new ViewHolder(row);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// getItem returns null for a position outside the playlist, so such a position shows an
		// empty row instead of throwing.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);

		// Reset to empty whenever there is no label, so a reused row never keeps another item's
		// label.
		String label = "";
		if (cache != null && item != null)
			label = cache.getStatus(item.url).getLabel(context);
		holder.status.setText(label);

		// Listeners receive the position from bind time; setPlaylist and setCache rebind every
		// row, which refreshes it.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onEpisodeClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
