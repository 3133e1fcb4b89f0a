package controllers;

/**
 * Holds the current API token.
 */
public enum APIToken {
    /**
     * One process-wide holder; reads and writes are synchronized.
     */
    INSTANCE;
    
    /**
     * Empty until setToken is called.
     */
    private String curToken = "";
    
    /** The name of the json field that should hold the API token */
    public static final String API_TOKEN_FIELD = "api_token";

    public static final String INVALID_TOKEN_MSG = "Invalid API token";
    
    public synchronized String getToken() {
        return curToken;
    }

    /**
     * Returns the token it was given.
     */
    public synchronized String setToken(String token) {
        curToken = token;
        return token;
    }

}
