package com.ryanheise.just_audio;

import android.media.AudioDeviceInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for just_audio's players (a Flutter package and a renderer, not served here), with the
 * static members that the app added to it. It plays nothing: it keeps what it was told, where a
 * caller can read it back.
 */
public final class AudioPlayer {
    /** The output preferred for all players; null is the default route. */
    public static AudioDeviceInfo preferredDeviceForAll;
    /** The output pinned per player id. */
    public static final Map<String, AudioDeviceInfo> preferredDeviceById = new HashMap<>();
    /** Whether silenceAll was called. */
    public static boolean allSilenced;
    /** The ids of the players silenced one by one. */
    public static final Set<String> silencedIds = new HashSet<>();

    /**
     * Private here, so no player is ever made; just_audio's AudioPlayer has a public constructor
     * that its plugin calls once per player id.
     */
    private AudioPlayer() { }

    public static void silenceAll() {
        allSilenced = true;
    }

    public static void setPreferredDeviceForAll(AudioDeviceInfo device) {
        preferredDeviceForAll = device;
    }

    public static void silenceId(String playerId) {
        silencedIds.add(playerId);
    }

    public static void setPreferredDeviceForId(String playerId, AudioDeviceInfo device) {
        preferredDeviceById.put(playerId, device);
    }

    public static void unpin(String playerId) {
        preferredDeviceById.remove(playerId);
    }
}
