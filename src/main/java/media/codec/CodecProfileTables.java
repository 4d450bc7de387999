package media.codec;

import media.profile.CodecProfile;

import media.config.VideoConfig.VideoProfile;

import common.Preconditions;

import j$.util.Objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Codec level tables. */
public abstract class CodecProfileTables {
    /**
     * Level sets keyed by the bit depth of a {@link CodecProfile}.
     */
    public static final Map<Integer, Set<Integer>> levelCompatibility = new HashMap<>();

    /**
     * Level sets keyed by the encoding of a {@link CodecProfile}.
     */
    public static final Map<Integer, Set<Integer>> supportedLevels = new HashMap<>();

    /*
     * Maps each listed level to itself.
     */
    public static final Map<Integer, Integer> selfLevels = new HashMap<>();

    /*
     * Maps a level to its upgrade level.
     */
    public static final Map<Integer, Integer> upgradeLevels = new HashMap<>();

    /**
     * Keyed by exact mime string, then by profile, and read only through getMaxLevel.
     */
    private static final Map<String, Map<CodecProfile, Integer>> profileLevelsByMime = new HashMap<>();

    static {
        levelCompatibility.put(8, new HashSet<>(Collections.singletonList(8)));
        levelCompatibility.put(10, new HashSet<>(Collections.singletonList(10)));
        // A bit depth of 0 accepts both 8 and 10.
        levelCompatibility.put(0, new HashSet<>(Arrays.asList(8, 10)));

        // Encoding 0 accepts values 0 through 4, and encoding 2 accepts 1 through 4. Every other
        // encoding accepts exactly one value.
        supportedLevels.put(0, new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)));
        supportedLevels.put(1, new HashSet<>(Collections.singletonList(0)));
        supportedLevels.put(2, new HashSet<>(Arrays.asList(1, 2, 3, 4)));
        supportedLevels.put(3, new HashSet<>(Collections.singletonList(1)));
        supportedLevels.put(4, new HashSet<>(Collections.singletonList(2)));
        supportedLevels.put(5, new HashSet<>(Collections.singletonList(3)));
        supportedLevels.put(6, new HashSet<>(Collections.singletonList(4)));

        // Self properties
        selfLevels.put(8, 8);
        // Only 8 and 10 have a self level. getSelfLevel fails its precondition for any other key.
        selfLevels.put(10, 10);

        // Upgrade properties
        upgradeLevels.put(0, 1);
        // The upgrade chains are 0→1→3→5 and 2→4→6. Levels 5 and 6 have no entry, so
        // getUpgradeLevel fails its precondition for them.
        upgradeLevels.put(1, 3);
        upgradeLevels.put(2, 4);
        upgradeLevels.put(3, 5);
        upgradeLevels.put(4, 6);

        Map<CodecProfile, Integer> hevcLevels = new HashMap<>();
        hevcLevels.put(CodecProfile.SDR, 1);
        hevcLevels.put(CodecProfile.HLG, 2);
        hevcLevels.put(CodecProfile.HDR10, 4096);
        hevcLevels.put(CodecProfile.HDR10_PLUS, 8192);
        Map<CodecProfile, Integer> av01Levels = new HashMap<>();
        av01Levels.put(CodecProfile.SDR, 1);
        av01Levels.put(CodecProfile.HLG, 2);
        av01Levels.put(CodecProfile.HDR10, 4096);
        av01Levels.put(CodecProfile.HDR10_PLUS, 8192);
        Map<CodecProfile, Integer> vp9Levels = new HashMap<>();
        vp9Levels.put(CodecProfile.SDR, 1);
        // VP9 uses different HLG and HDR10_PLUS values from HEVC and AV1.
        vp9Levels.put(CodecProfile.HLG, 4);
        vp9Levels.put(CodecProfile.HDR10, 4096);
        vp9Levels.put(CodecProfile.HDR10_PLUS, 16384);
        Map<CodecProfile, Integer> dolbyLevels = new HashMap<>();
        dolbyLevels.put(CodecProfile.DOLBY_VISION_10_BIT, 256);
        dolbyLevels.put(CodecProfile.DOLBY_VISION_8_BIT, 512);
        // Lookup is by exact string, so any other mime, or a different spelling, yields -1.
        profileLevelsByMime.put("video/hevc", hevcLevels);
        profileLevelsByMime.put("video/av01", av01Levels);
        profileLevelsByMime.put("video/x-vnd.on2.vp9", vp9Levels);
        profileLevelsByMime.put("video/dolby-vision", dolbyLevels);
    }

    /** Returns the level mapped to {@code profile} for {@code mime}, or -1 if there is none.
     */
    public static int getMaxLevel(String mime, CodecProfile profile) {
        // Also -1 when the mime is known but the profile is absent, for example SDR under
        // "video/dolby-vision".
        int levelToReturn = -1;
        Map<CodecProfile, Integer> levels = profileLevelsByMime.get(mime);
        if (levels != null) {
            Integer value = levels.get(profile);
            if (value != null) {
                levelToReturn = value;
            }
        }
        return levelToReturn;
    }

    /**
     * Returns the levels mapped to the bit depth of {@code profile}, or an empty set.
     */
    public static Set<Integer> getCompatibleLevels(CodecProfile profile) {
        final Set<Integer> compatibleLevels = levelCompatibility.get(profile.getBitDepth());
        // This returns the table's own set, so a caller that changes it alters later lookups. The
        // empty fallback is immutable.
        return compatibleLevels == null ? Collections.emptySet() : compatibleLevels;
    }

    /**
     * Returns the levels mapped to the encoding of {@code profile}, or an empty set.
     */
    public static Set<Integer> getSupportedLevels(CodecProfile profile) {
        final Set<Integer> providedLevels = supportedLevels.get(profile.getEncoding());
        return providedLevels == null ? Collections.emptySet() : providedLevels;
    }

    private static boolean isLevelCompatible(int level, CodecProfile codec) {
        Set<Integer> levels = levelCompatibility.get(codec.getBitDepth());
        return levels != null && levels.contains(level);
    }

    private static boolean isSupportedLevel(int level, CodecProfile codec) {
        Set<Integer> levels = supportedLevels.get(codec.getEncoding());
        return levels != null && levels.contains(level);
    }

    /**
     * Whether the bit depth and the HDR format of {@code configuredProfile} are both listed for
     * {@code decoderCodecProfile}.
     */
    public static boolean isSupported(VideoProfile configuredProfile, CodecProfile decoderCodecProfile) {
        // Example: a configured bit depth of 10 against a decoder bit depth of 0 matches {8, 10}.
        // HDR format 3 then passes for encoding 2 (set {1, 2, 3, 4}) but fails for encoding 1 (set
        // {0}).
        return isLevelCompatible(configuredProfile.getBitDepth(), decoderCodecProfile)
                && isSupportedLevel(configuredProfile.getHdrFormat(), decoderCodecProfile);
    }

    /**
     * Returns the self level mapped to {@code level}.
     */
    public static int getSelfLevel(int level) {
        Preconditions.checkArgument(selfLevels.containsKey(level));
        Integer value = selfLevels.get(level);
        Objects.requireNonNull(value); // Never return null
        return value;
    }

    /**
     * Returns the upgrade level mapped to {@code level}.
     */
    public static int getUpgradeLevel(int level) {
        Preconditions.checkArgument(upgradeLevels.containsKey(level));
        Integer value = upgradeLevels.get(level);
        Objects.requireNonNull(value); // Never return null
        return value;
    }
}
