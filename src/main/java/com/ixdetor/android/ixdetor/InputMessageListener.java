/*
 * Callback for a text prompt: receives the entered message or a cancellation.
 */
package com.ixdetor.android.ixdetor;

public interface InputMessageListener {
    void inputEntered(String message);
    void inputCancelled();
}
