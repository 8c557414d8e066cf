/*
 * Callback through which a list reports the adapter position of a tapped row.
 */
package com.lanlalio.mp3music.listener;

/** Told the adapter position of the row that was tapped. */
public interface OnPositionListener {
    void onItemClick(int position);
}
