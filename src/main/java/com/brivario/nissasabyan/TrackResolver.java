package com.brivario.nissasabyan;

import android.net.Uri;

import java.io.File;

/**
 * Finds the Uri to play for an AudioItem from its track type.
 */
final class TrackResolver {

    interface ResolveListener {
        void onResolved(ResolvedItem resolvedItem);

        /** code -1: the local file is missing; -3: the track type is unknown. */
        void onError(String path, int code);
    }

    private TrackResolver() {
    }

    /**
     * The listener is called at once, on the caller's thread.
     */
    static void resolve(AudioItem item, ResolveListener listener) {
        // A url path is passed through unchecked; a file must exist when resolve is called.
        if ("url".equals(item.trackType)) {
            listener.onResolved(new ResolvedItem(Uri.parse(item.path)));
        } else if ("file".equals(item.trackType)) {
            File file = new File(item.path);
            if (file.exists()) {
                listener.onResolved(new ResolvedItem(Uri.fromFile(file)));
            } else {
                listener.onError(item.path, -1);
            }
        } else {
            // A null or any other track type also gives -3.
            listener.onError(item.path, -3);
        }
    }
}
