package com.ralmerex.chotel;

/**
 * This class contains information about the build and release packages configs.
 */
public final class BuildInfo {
 
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralmerex.chotel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    /**
     * The version code and name identify this release build; raise them together.
     */
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "1.0.2";
}
