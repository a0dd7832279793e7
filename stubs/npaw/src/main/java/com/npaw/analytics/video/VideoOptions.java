// Stand-in for the NPAW analytics plugin v7 (not served by any registry): plain, keeps what it is given and hands it on.
package com.npaw.analytics.video;

import androidx.annotation.Nullable;

/**
 * The per-video content values an adapter may fill in while the video plays.
 */
public class VideoOptions {

    @Nullable
    private String contentDrm;
    @Nullable
    private String contentSubtitles;
    @Nullable
    private String contentLanguage;

    @Nullable
    public String getContentDrm() {
        return contentDrm;
    }

    public void setContentDrm(@Nullable String contentDrm) {
        this.contentDrm = contentDrm;
    }

    @Nullable
    public String getContentSubtitles() {
        return contentSubtitles;
    }

    public void setContentSubtitles(@Nullable String contentSubtitles) {
        this.contentSubtitles = contentSubtitles;
    }

    @Nullable
    public String getContentLanguage() {
        return contentLanguage;
    }

    public void setContentLanguage(@Nullable String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }
}
