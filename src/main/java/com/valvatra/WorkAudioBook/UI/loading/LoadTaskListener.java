/*
 * Callbacks through which a loading task tells its owner that progress changed or that loading
 * ended.
 */
package com.valvatra.WorkAudioBook.UI.loading;

public interface LoadTaskListener
{
    void onProgress();
    void onFinished();
}
