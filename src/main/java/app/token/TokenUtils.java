package app.token;

/**
 * Turns a stored access token into the value sent in the Authorization header.
 */
public final class TokenUtils {
    private TokenUtils() {
    }

    public static String normalize(String token) {
        if (token == null || token.startsWith("Bearer ")) {
            return token;
        }
        return "Bearer " + token;
    }
}
