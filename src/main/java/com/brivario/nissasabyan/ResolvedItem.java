package com.brivario.nissasabyan;

import android.net.Uri;

/**
 * What TrackResolver found for an AudioItem: the Uri to play.
 */
final class ResolvedItem {
    /**
     * Either a file Uri of an existing file or the item's path parsed as given.
     */
    final Uri uri;

    ResolvedItem(Uri uri) {
        this.uri = uri;
    }
}
