package app.auth;

/**
 * The OAuth sign-in's client side.
 */
public class OAuthClient {

    /**
     * What a finished sign-in hands on: the tokens, when the access token expires (absolute time in
     * milliseconds, null when the server gave none) and whose account it is.
     */
    public static class AuthorizedResult {
        public String accessToken;
        public String refreshToken;
        public Long tokenExpire;
        public String userName;
        public String userId;
    }
}
