/*
 * Wraps one error message, fixed at construction with no setter to change it, and shows it in
 * toString after an "ErrorObj: " prefix.
 */
package net.pelrolor.groupplan.task;

/**
 * The error a task hands to CompleteListener.onRemoteErrorOccur. The message is one of the fixed
 * texts CommonTask uses ("Unauthorized", "User not found", "Your reuest failed"...), which the
 * screens match to pick what to show.
 */
public class ErrorObj {

    private String message;

    public ErrorObj(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorObj: " + message;
    }
}
