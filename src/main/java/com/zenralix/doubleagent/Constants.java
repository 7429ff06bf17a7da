package com.zenralix.doubleagent;

import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Engine-wide settings. The mutable ones are set once at start: by VirtualSettings.initialize
 * from the host config, and by DAActivityManagerService from the helper check and memory mode.
 */
public class Constants {
    /** Authority of service.proxy.InitializeProvider, through which plugin processes attach. */
    public static final String PROVIDER_AUTHORITY = "com.zenralix.sticker.doubleagent.init";
    /** ContentProviderProxy's authority is this prefix plus "_proxy". */
    public static final String AUTHORITY_PREFIX = "com.zenralix.sticker.doubleagent";
    /** Authorities of the stub providers are this prefix plus the vpid. */
    public static final String STUB_AUTHORITY_PREFIX = "com.zenralix.sticker.doubleagent.stub.P";
    /** Plugin processes show a decorated name (ProcessNames.decorate). */
    public static final boolean DECORATE_PROCESS_NAME = false;
    /** Since API 18 enqueueNotificationWithTag carries the notification at index 2 (tag, id before it). */
    public static final boolean USE_NEW_NOTIFICATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    public static String helperPackage = "com.zenralix.sticker.arm64";
    public static boolean helperInstalled = false;
    public static int helperUid = -1;
    /** Stub processes the host declares (P0..P9); the 64 bit helper brings the count to 100. */
    public static int maxProcesses = 10;
    public static boolean lowMemoryMode = false;
    public static int binderThreadCount = 2;

    public static String mainSetting;
    public static String altSetting;
    public static boolean mainFlagEnabled;
    public static String extraSetting;
    public static String optionalSetting;
    public static String fallbackSetting;

    /** Share counts per package, and the packages offered for sharing. */
    public static Map<String, Integer> shareCounts = new HashMap<>();
    public static Set<String> shareSet = new HashSet<>();

    private Constants() {
    }
}
