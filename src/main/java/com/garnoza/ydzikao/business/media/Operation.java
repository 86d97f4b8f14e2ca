/*
 * Declares the playback controls that a media player provides, including seeking and reading the
 * current position.
 */
package com.garnoza.ydzikao.business.media;

public interface Operation {

    public void play();

    public void pause();

    public long getCurrentPosition();

    public void seekToPosition(int position);

    public void moveon();

    public void rePlay();

}
