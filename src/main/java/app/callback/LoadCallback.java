package app.callback;

/**
 * Receives a load's loading-state changes and either completion or the URL that failed.
 */
public interface LoadCallback {
    void onComplete();

    void onFailure(String failedUrl);

    void onLoadingChanged(boolean isLoading);
}
