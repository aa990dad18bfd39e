package com.bradarex.china;

/**
 * Server settings. Entry 1 of API_URL is the API base that the app posts to, set by the system
 * property "china.api.url"; entry 0 is not used here.
 */
public class Config {

    public static final String[] API_URL = { null, System.getProperty("china.api.url", "http://localhost:8080") };
}
