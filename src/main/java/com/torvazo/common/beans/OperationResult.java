/*
 * Carries the outcome of an operation: a typed error, a trimmed message, a payload, a dismissed
 * flag and an optional timestamp. Completion is stored in a CancelFlag object.
 */
package com.torvazo.common.beans;

/**
 * Operation status holder.
 */
public class OperationResult<ErrorType> {

    /**
     * The done state lives in this flag's cancelled bit, which setDone and isDone write and read.
     * getState hands out this same instance, so any holder of it sees, and can change, completion.
     */
    private final CancelFlag state = new CancelFlag();
    private ErrorType error;
    private String message;
    private boolean dismissed;
    private Object payload;
    private boolean hasTimestamp;
    private long timestamp;

    public CancelFlag getState() {
        return state;
    }

    public ErrorType getError() {
        return error;
    }

    public void setError(ErrorType error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        // Trims surrounding whitespace, so "  ok " is stored as "ok"; null stays null.
        this.message = message != null ? message.trim() : message;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * hasTimestamp records that a timestamp was set, so a timestamp of 0 can be told apart from
     * none.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        hasTimestamp = true;
    }

    public boolean isDone() {
        return state.isCancelled();
    }

    public void setDone(boolean done) {
        state.setCancelled(done);
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
