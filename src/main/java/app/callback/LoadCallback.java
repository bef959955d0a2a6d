package app.callback;

/**
 * Receives a load's loading-state changes and either completion or a failure description.
 */
public interface LoadCallback {
    void onComplete();

    void onFailure(String description);

    void onLoadingChanged(boolean isLoading);
}
