/*
 * Binds the rows of a RecyclerView to a Playlist, reading the tracks and current index on each
 * bind instead of keeping a copy. Every row's root view must be a TextView, because binding casts
 * itemView. Taps and context-menu requests on a row reach the two listeners with the row's adapter
 * position.
 */
package com.garlevex.remixamo.djterbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each track of a playlist as a row with its title, the current track in bold; a tap plays
 * the row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ContextMenuListener menuListener;
   private final int rowLayout;
   /**
    * May be null, and then getItemCount returns 0, so no row is bound.
    */
   private Playlist playlist;

   public interface ItemClickListener {
      void onItemClick(int position);
   }

   public interface ContextMenuListener {
      void onCreateContextMenu(ContextMenu menu, int position);
   }

   public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Every row is redrawn, since the new playlist may differ in tracks and in current index.
      this.notifyDataSetChanged();
   }

   public AudioItem getItemAt(int position) {
      return this.playlist != null ? this.playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      return this.playlist != null ? this.playlist.size() : 0;
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      TextView row = (TextView)holder.itemView;
      // Rows are restyled only when they are rebound, so changing the current index alone does not
      // move the bold row. An index of -1 matches no row.
      boolean current = position == this.playlist.getCurrentIndex();
      row.setText(this.playlist.getItem(position).title);
      row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      // The activated state lets a state-list background mark the current row.
      row.setActivated(current);
   }

   class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      RowHolder(View row) {
         super(row);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         // The position is RecyclerView.NO_POSITION (-1) while the row is being removed, and the
         // listener receives it unchanged.
         PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
         PlaylistAdapter.this.menuListener.onCreateContextMenu(menu, this.getAdapterPosition());
      }
   }
}
