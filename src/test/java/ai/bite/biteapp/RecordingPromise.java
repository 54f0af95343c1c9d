/*
 * Records which way a module settled its promise: resolve sets resolved and value, and every
 * reject overload funnels into the three-argument one. That method fills code, message and
 * throwable, and toString renders either outcome for printing.
 */
package ai.bite.biteapp;

import com.facebook.react.bridge.Promise;

/** Keeps what a module resolved or rejected its promise with, as JS would receive it. */
public class RecordingPromise implements Promise {
    /**
     * Only resolve sets this; a reject leaves it false, so toString then prints the rejection
     * fields.
     */
    public boolean resolved;
    public Object value;
    public String code;
    public String message;
    public Throwable throwable;

    @Override
    public void resolve(Object value) {
        this.resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // The throwable's own message becomes the message, so tests can match it like any other
        // rejection.
        reject(code, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, throwable);
    }

    @Override
    public String toString() {
        return resolved ? "resolved: " + value
                : "rejected: " + code + ", " + message + ", " + throwable;
    }
}
