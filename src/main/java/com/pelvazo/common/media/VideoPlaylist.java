/*
 * Specializes the generic playlist for Video items keyed by String ids, supplying a factory that
 * builds typed arrays and taking each video's id from its video_id field.
 */
package com.pelvazo.common.media;

import com.pelvazo.common.model.Video;

public class VideoPlaylist extends AbstractPlaylist<Video, String> {
    private static final long serialVersionUID = -8233166688598146755L;

    private static class VideoFactory implements Factory<Video, String> {
        public String[] createIdTypeArray(int size) {
            return new String[size];
        }

        public Video[] createMediaTypeArray(int size) {
            return new Video[size];
        }
    }

    /**
     * The factory holds no state, so every playlist instance shares this one object.
     */
    private static final VideoFactory FACTORY = new VideoFactory();

    public VideoPlaylist() {
        this(null);
    }

    public VideoPlaylist(Video[] media) {
        super(FACTORY, media);
    }

    @Override
    protected final String getMediaId(Video media) {
        return media.video_id;
    }
}
