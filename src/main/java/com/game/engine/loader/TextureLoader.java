package com.game.engine.loader;

import android.content.Context;

/**
 * Stand-in for the publisher's content downloader, which fetched updated data files for a content
 * id from the publisher's server. This build has no content server and contacts none: nothing is
 * ever downloaded, so there is nothing to store and the mode stays 0 (no new content).
 */
public final class TextureLoader {
    /** 1 once new content has been stored and the game must restart to use it, else 0. */
    static int mode;
    Context context;
    String contentId;

    public final void init(Context context, String contentId) {
        this.context = context;
        this.contentId = contentId;
        mode = 0;
    }

    /** Stores the content downloaded so far. With no server there is none. */
    public final void flushCache() {
    }

    public static int getMode() {
        return mode;
    }

    /** Resumes a download. With no server there is none to resume. */
    public final void continueDownload() {
    }
}
