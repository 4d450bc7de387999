package media.codec;

import media.config.VideoConfig;
import media.config.VideoConfig.VideoProfile;

import android.util.Range;
import android.util.Size;

import media.video.SizeUtils;

/**
 * Helpers for {@link VideoProfile} instances.
 */
public abstract class SizeRangeAdjuster {

    /**
     * Returns a copy of {@code profile} with {@code newSize} and a bitrate recomputed for the new size
     * and the frame rate range {@code newFpsRange}.
     */
    public static VideoProfile adjustSizeToRange(
            VideoProfile profile,
            Size newSize,
            Range<Integer> newFpsRange
    ) {
        // Bit depth and frame rate are passed as both source and target, so only the size and
        // newFpsRange change the result. Width and height are each passed new value first, then
        // old.
        int newRequiredSquaredSize = SizeUtils.scaleBitrate(
                profile.getBitrate(),
                profile.getBitDepth(),
                profile.getBitDepth(),
                profile.getFrameRate(),
                profile.getFrameRate(),
                newSize.getWidth(),
                profile.getWidth(),
                newSize.getHeight(),
                profile.getHeight(),
                newFpsRange
        );

        // The frame rate is copied unchanged, and newFpsRange affects only the recomputed bitrate.
        return VideoProfile.create(
                profile.getCodec(),
                profile.getMediaType(),
                newRequiredSquaredSize,
                profile.getFrameRate(),
                newSize.getWidth(),
                newSize.getHeight(),
                profile.getProfile(),
                profile.getBitDepth(),
                profile.getChromaSubsampling(),
                profile.getHdrFormat()
        );
    }

    /**
     * Returns the first video profile of {@code config}, or null if there is none.
     */
    public static VideoProfile getFirstItem(VideoConfig config) {

        // Returns null for a null config or an empty profile list.
        return config != null && !config.getVideoProfiles().isEmpty()
                ? config.getVideoProfiles().get(0)
                : null;
    }
}
