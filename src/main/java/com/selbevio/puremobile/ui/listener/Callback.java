package com.selbevio.puremobile.ui.listener;

/**
 * A presenter: it is attached to its Listener (the view) and follows the view's lifecycle.
 */
public interface Callback {
    void attachView(Listener listener);

    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
