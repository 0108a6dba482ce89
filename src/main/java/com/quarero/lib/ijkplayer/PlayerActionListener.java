package com.quarero.lib.ijkplayer;

/**
 * The player's previous and next buttons.
 */
public interface PlayerActionListener {
    void onPreviousClicked();

    void onNextClicked();
}
