package com.elsanor.core;

/**
 * The Constants class contains constants.
 */
public class Constants
{
    /**
     * The dev base API URL.
     */
    public static final String DEV_BASE_API_URL = "https://edge-api2.media-host.example";
    
    /**
     * The production base API URL.
     */
    public static final String PROD_BASE_API_URL = "https://api2.app-host.example";

    /**
     * The staging base API URL.
     */
    public static final String TEST_BASE_API_URL = "https://test-api2.media-host.example";
    
    /**
     * The version 1 string.
     */
    public static final String version1 = "1.0";
    
    /**
     * The version 2 string.
     */
    public static final String version2 = "2.0";
    
    /**
     * The legacy URL fragment string.
     */
    public static final String legacyURLFragment = "/legacy/api/v1";
    
    /**
     * The test full name string.
     */
    public static final String testFullName = "Sam Tester";
    
    /**
     * The test email string.
     */
    public static final String testEmail = "user-alpha@mail.example";
    
    /**
     * The test password string.
     */
    public static final String testPassword = "TEST_PASSWORD_PLACEHOLDER";

    /**
     * The alpha user ID string.
     */
    public static final String alphaUserID = "user-alpha@mail.example";
    
    /**
     * The bravo user ID string.
     */
    public static final String bravoUserID = "user-bravo@mail.example";
    
    /**
     * The charlie user ID string.
     */
    public static final String charlieUserID = "user-charlie@mail.example";
    
    /**
     * The test user ID string.
     */
    public static final String testUserID = "user-alpha@mail.example";
    
    /**
     * The test device ID string.
     */
    public static final String testDeviceID = "000.000.0000";
}
