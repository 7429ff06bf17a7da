package com.android.volley.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper class that is used to provide efficient downloading and caching of
 * files from remote URLs.
 *
 * <p>
 * In order to use this class, you must implement a cache that conforms to the
 * {@link FileCache} interface and pass it the {@link RequestQueue} that is be
 * used to make the actual requests. Once that is done, only one method is
 * required (besides the constructor):
 * {@link #get(String, FileListener)}.
 * </p>
 */
public class FileLoader {
    /** RequestQueue for dispatching File requests. */
    private final RequestQueue mRequestQueue;

    /** The cache implementation to be used as an L1 cache before calling into volley. */
    private final FileCache mCache;

    /**
     * HashMap of Cache keys -> BatchedFileRequest used to track in-flight
     * requests so that we can coalesce multiple requests to the same URL into a
     * single network request.
     */
    private final HashMap<String, BatchedFileRequest> mInFlightRequests = new HashMap<String, BatchedFileRequest>();

    /** HashMap of the currently pending responses (waiting to be delivered). */
    private final HashMap<String, BatchedFileRequest> mBatchedResponses = new HashMap<String, BatchedFileRequest>();

    /** Handler to the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Runnable for in-flight response delivery. */
    private Runnable mRunnable;

    /**
     * The time in ms to wait while coalescing multiple requests. Default: 100 ms.
     */
    private int mBatchResponseDelayMs = 100;

    private FileListener mFileListener;

    /**
     * When set, every get and isCached call must be made on the main thread, or they throw
     * IllegalStateException.
     */
    private boolean mMastRunMainThread;

    /** Whether or not to use the file cache. Default: true **/
    private boolean useCache = true;

    /**
     * Simple cache adapter interface. If provided to the FileLoader, it
     * will be used as an L1 cache before dispatch to Volley. Implementations
     * must not block. Implementation with an LruCache is recommended.
     */
    public interface FileCache {
        /**
         * Retrieves the file with the specified key from the cache.
         */
        public byte[] getData(String key);

        /**
         * Puts the specified file in the cache.
         */
        public void putData(String key, byte[] data);
    }

    /**
     * Constructs a new FileLoader.
     * @param queue
     *            The RequestQueue to use for making network requests.
     * @param cache
     *            The cache to use as an L1 cache.
     */
    public FileLoader(RequestQueue queue, FileCache cache) {
        mRequestQueue = queue;
        mCache = cache;
    }

    /**
     * Constructs a new FileLoader.
     * @param queue
     *            The RequestQueue to use for making network requests.
     * @param cache
     *            The cache to use as an L1 cache.
     * @param runThread
     *            Whether calls into this loader must be made from the main thread.
     */
    public FileLoader(RequestQueue queue, FileCache cache, boolean runThread) {
        this(queue, cache);
        mMastRunMainThread = runThread;
    }

    public FileListener getFileListener() {
        return mFileListener;
    }

    public void setFileListener(FileListener fileListener) {
        mFileListener = fileListener;
    }

    public boolean ismMastRunMainThread() {
        return mMastRunMainThread;
    }

    public void setmMastRunMainThread(boolean mMastRunMainThread) {
        this.mMastRunMainThread = mMastRunMainThread;
    }

    /** Whether or not to use the file cache. **/
    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Interface for the response handlers on file requests.
     */
    public interface FileListener extends Response.ErrorListener {

        /**
         * Listens for non-error changes to the loading of the file.
         *
         * @param container
         *            the container that contains the result
         * @param isImmediate
         *            True if this was called during FileLoader.get() and the file was
         *            present in the cache.
         */
        public void onResponse(FileContainer container, boolean isImmediate);
    }

    /**
     * Checks if the item is available in the cache.
     *
     * @param requestUrl
     *            The url of the remote file
     *
     * @return True if the item exists in cache, false otherwise.
     */
    public boolean isCached(String requestUrl) {
        if (mMastRunMainThread) {
            throwIfNotOnMainThread();
        }
        String cacheKey = getCacheKey(requestUrl);
        return mCache.getData(cacheKey) != null;
    }

    /**
     * Returns an FileContainer for the file at the given URL if in the cache.
     *
     * @param requestUrl
     *            The URL to make the request to.
     * @param callback
     *            The callback to be run to handle the results of the request.
     *
     * @return The container that can be cancelled or used to get the data at
     *            a later date. Note that the {@link FileContainer#getData()} method will
     *            return null, if the file is not yet available in the cache.
     * @throws IllegalStateException
     *             If this method is not called from the main thread.
     */
    public FileContainer get(String requestUrl, FileListener callback, boolean runUI) {
        if (mMastRunMainThread) {
            throwIfNotOnMainThread();
        }
        // Each call replaces the main-thread flag with runUI; get(url, listener) passes the
        // current flag, so it keeps the constructor's choice.
        mMastRunMainThread = runUI;
        final String cacheKey = getCacheKey(requestUrl);
        // The last callback passed in is kept, and get(String) reuses it.
        mFileListener = callback;
        // Try L1 cache to prevent volley cache hit check.
        if (useCache) {
            byte[] data = mCache.getData(cacheKey);
            // A hit calls back at once with isImmediate true and builds a container with no
            // listener and no key, so its cancelRequest does nothing.
            if (data != null) {
                FileContainer container = new FileContainer(data, requestUrl, null, null);
                // Send back the file container here, in currently immediate file response
                callback.onResponse(container, true);
                return container;
            }
        }

        // A miss returns a container whose data stays null until the batched delivery fills it in.
        FileContainer container = new FileContainer(null, requestUrl, cacheKey, callback);

        // Requests for a key that is already in flight are added to the same network request
        // instead of starting a new one.
        BatchedFileRequest request = mInFlightRequests.get(cacheKey);
        if (request != null) {
            // Request has been added. Now add the container we previously created
            // to the list of containers that also wants the file.
            request.addContainer(container);
        } else {
            // Request was not previously enqueued. Create a new file request.
            Request<byte[]> newRequest = makeFileRequest(requestUrl, cacheKey);
            mRequestQueue.add(newRequest);
            mInFlightRequests
                    .put(cacheKey, new BatchedFileRequest(newRequest, container));
        }
        return container;
    }

    public FileContainer get(String requestUrl, FileListener callback) {
        return get(requestUrl, callback, mMastRunMainThread);
    }

    /**
     * Returns an FileContainer for the file at the given URL if in the cache.
     *
     * @param requestUrl
     *            The URL to make the request to.
     *
     * @return The container that can be cancelled or used to get the data at
     *            a later date. Note that the {@link FileContainer#getData()} method will
     *            return null, if the file is not yet available in the cache.
     * @throws IllegalStateException
     *             If this method is not called from the main thread.
     */
    public FileContainer get(String requestUrl) {
        return get(requestUrl, mFileListener);
    }

    /**
     * Creates the file request.
     */
    protected Request<byte[]> makeFileRequest(String requestUrl,
                                              final String cacheKey) {

        return new FileRequest(requestUrl,
                new Response.Listener<byte[]>() {
                    @Override

                    public void onResponse(byte[] response) {
                        onGetFileSuccess(cacheKey, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetFileError(cacheKey, error);
                    }
                });
    }

    /** Sets the amount of time to wait after the first response arrives before delivering all responses. 
     * Batching can be disabled entirely by passing in 0.
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    public void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        mBatchResponseDelayMs = newBatchedResponseDelayMs;
    }

    /**
     * Handler for when a file is successfully loaded.
     * @param cacheKey The cache key that is associated with the file request.
     * @param response The data that was returned from the network.
     */
    protected void onGetFileSuccess(String cacheKey, byte[] response) {
        // When useCache is false, results are never stored, so every later get goes to the network
        // again.
        if (useCache) {
            // cache the file that was fetched.
            mCache.putData(cacheKey, response);
        }

        // remove the request from the list of in-flight requests.
        BatchedFileRequest request = mInFlightRequests.remove(cacheKey);

        // The entry is null if every container cancelled first, and then nothing is delivered.
        if (request != null) {
            // Update the response data.
            request.mResponseData = response;

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Handler for when a file failed to load.
     * @param cacheKey The cache key that is associated with the file request.
     */
    protected void onGetFileError(String cacheKey, VolleyError error) {
        // Remove this request from the list of in-flight requests.
        BatchedFileRequest request = mInFlightRequests.remove(cacheKey);

        // All containers for this key get the same error.
        if (request != null) {
            // Set the error for this request
            request.setError(error);

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Container object for all of the data surrounding a file request.
     */
    public class FileContainer {
        /**
         * The most relevant file for the container. If the file was in cache
         * the Immediate response from get will be be available through this
         * object.
         */
        private byte[] mData = null;

        /** The request URL that was specified. */
        private final String mRequestUrl;

        /**
         * The listener to return the container to when the response comes back.
         */
        private final FileListener mListener;

        /** The cache key that was associated with the file request. */
        private final String mCacheKey;

        /**
         * Constructs a FileContainer object.
         * @param data The file bit data
         * @param requestUrl The url that was fetched to obtain the data
         * @param cacheKey The cache key that is associated with the file request
         * @param listener The listener to respond to with this container
         */
        public FileContainer(byte[] data, String requestUrl, String cacheKey,
                             FileListener listener) {
            mData = data;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Releases interest in the in-flight request (and cancels it if no one
         * else is listening).
         */
        public void cancelRequest() {
            // Containers served from the cache have no listener and were never tracked, so there
            // is nothing to release.
            if (mListener == null) {
                return;
            }

            BatchedFileRequest request = mInFlightRequests.get(mCacheKey);
            if (request != null) {
                // The request is removed from the in-flight map only once its last container has
                // left and it has been cancelled.
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                if (canceled) {
                    mInFlightRequests.remove(mCacheKey);
                }
            } else {
                // check to see if it is already batched for delivery.
                request = mBatchedResponses.get(mCacheKey);
                if (request != null) {
                    // The response has already arrived by this point, so cancelling the request
                    // does not stop delivery; removing the container skips only this caller.
                    request.removeContainerAndCancelIfNecessary(this);
                    if (request.mContainers.size() == 0) {
                        mBatchedResponses.remove(mCacheKey);
                    }
                }
            }
        }

        /**
         * Returns the data associated with the file URL if it has been loaded, null otherwise.
         */
        public byte[] getData() {
            return mData;
        }

        /**
         * Returns the requested file URL for this container.
         */
        public String getRequestUrl() {
            return mRequestUrl;
        }
    }

    /**
     * Wrapper class used to map a Request the several FileContainers interested
     * in its result.
     */
    private class BatchedFileRequest {
        /** The request being tracked */
        private final Request<?> mRequest;

        /** The result of the request being tracked by this item */
        private byte[] mResponseData;

        /** error if one occurred for this response */
        private VolleyError mError;

        /** List of all of the active FileContainers that are interested in the request */
        private final LinkedList<FileContainer> mContainers =
                new LinkedList<FileContainer>();

        /**
         * Constructs a new BatchedFileRequest object
         * @param request The request being tracked
         * @param container The FileContainer of the person who initiated the
         *            request.
         */
        public BatchedFileRequest(Request<?> request, FileContainer container) {
            mRequest = request;
            mContainers.add(container);
        }

        /**
         * Set the error for this response
         */
        public void setError(VolleyError error) {
            mError = error;
        }

        /**
         * Get the error for this response
         */
        public VolleyError getError() {
            return mError;
        }

        /**
         * Adds another FileContainer to the list of callers interested in the
         * file request.
         */
        public void addContainer(FileContainer container) {
            mContainers.add(container);
        }

        /**
         * Detaches the file container from the request and cancels the
         * request if no one is left listening.
         * @param container The container to remove from the list
         * @return True if the request was canceled, false otherwise.
         */
        public boolean removeContainerAndCancelIfNecessary(FileContainer container) {
            // Once the container list is empty, the request is cancelled and true tells the caller
            // to drop its map entry.
            mContainers.remove(container);
            if (mContainers.size() == 0) {
                mRequest.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Starts the runnable for batched delivery of responses if it is not
     * already started.
     * @param cacheKey The cacheKey of the response being delivered.
     * @param request The BatchedFileRequest to be delivered.
     */
    private void batchResponse(String cacheKey, BatchedFileRequest request) {
        // A later response for the same key replaces the earlier one before the pending runnable
        // fires.
        mBatchedResponses.put(cacheKey, request);
        // If we don't already have a batch delivery runnable in flight, make a new one.
        // Note that this will be used to deliver responses to all callers in mBatchedResponses.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    for (BatchedFileRequest bfr : mBatchedResponses.values()) {
                        for (FileContainer container : bfr.mContainers) {
                            // If one of the callers in the batched request canceled the
                            // request after the response was received but before it was
                            // delivered, skip them.
                            if (container.mListener == null) {
                                continue;
                            }
                            if (bfr.getError() == null) {
                                container.mData = bfr.mResponseData;
                                container.mListener.onResponse(container, false);
                            } else {
                                container.mListener.onErrorResponse(bfr.getError());
                            }
                        }
                    }
                    // Clearing the map and resetting mRunnable lets the next response schedule a
                    // fresh delivery.
                    mBatchedResponses.clear();
                    mRunnable = null;
                }

            };
            // Post the runnable.
            mHandler.postDelayed(mRunnable, mBatchResponseDelayMs);
        }
    }

    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FileLoader must be invoked from the main thread.");
        }
    }
    /**
     * Creates a cache key for use with the L1 cache.
     * @param url The URL of the request.
     */
    private static String getCacheKey(String url) {
        // The URL is used as is, so URLs that differ in any character are cached and coalesced
        // separately.
        return url;
    }
}
