/*
 * Holds one music video's metadata plus a stream URL that is filled in after construction.
 */
package com.zendavex.br.inject;

/** Música: metadados do vídeo + URL de stream. */
public final class YouTubeMusicVideo {

    public final String videoId;
    public final String title;
    public final String channelTitle;
    public final String thumbnailUrl;
    public final String durationIso;
    public final String durationLabel;
    public final String publishedAt;
    public final String description;
    /**
     * The only mutable field; it starts empty and is set by callers once a stream is known.
     */
    public String streamUrl;

    public YouTubeMusicVideo(String videoId, String title, String channelTitle, String thumbnailUrl,
            String durationIso, String durationLabel, String publishedAt, String description) {
        // Each null argument is stored as an empty string, so the text fields are never null after
        // construction.
        this.videoId = videoId == null ? "" : videoId;
        this.title = title == null ? "" : title;
        this.channelTitle = channelTitle == null ? "" : channelTitle;
        this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
        this.durationIso = durationIso == null ? "" : durationIso;
        this.durationLabel = durationLabel == null ? "" : durationLabel;
        this.publishedAt = publishedAt == null ? "" : publishedAt;
        this.description = description == null ? "" : description;
        this.streamUrl = "";
    }

    /**
     * Valid when either the video id or the stream URL has non-blank text; a video with id "  "
     * and an empty stream URL is invalid.
     */
    public boolean isValid() {
        if (videoId != null && !videoId.trim().isEmpty()) return true;
        return streamUrl != null && !streamUrl.trim().isEmpty();
    }
}
