/*
 * Empty marker type for the view that a Callback attaches.
 */
package com.selbevio.puremobile.ui.listener;

public interface Listener {
}
