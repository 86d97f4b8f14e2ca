/*
 * Stand-in for the coreprogress library (io.github.lizhangqu.coreprogress): the listener that
 * ProgressHelper.withProgress reports upload progress to. Every method is called on the main
 * thread.
 */
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    /**
     * Called once before the first byte of a write is counted. Overriding is optional: the base
     * class has nothing to prepare.
     */
    public void onUIProgressStart(long totalBytes) {
        // Nothing to prepare in the base class.
    }

    /**
     * @param numBytes   bytes written so far
     * @param totalBytes the body's content length (-1 when unknown)
     * @param percent    numBytes / totalBytes, from 0 to 1 (0 while the length is unknown)
     * @param speed      average speed since the start, in bytes per millisecond
     */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    /**
     * Called once after the whole body has been written. Overriding is optional: the base class
     * has nothing to release.
     */
    public void onUIProgressFinish() {
        // Nothing to release in the base class.
    }
}
