package com.selbevio.puremobile.ui.listener;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface Callback {
}
