// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user pool. Users, codes and cached sessions live in static memory keyed by pool id, so every
 * CognitoUserPool built with the same id in this process sees the same users, like a server.
 *
 * Access tokens are "header.payload.signature", each part base64url without padding:
 * header {"alg":"HS256","typ":"JWT"}, payload {"username":"...","origin_jti":"...","exp":epochSeconds}
 * (origin_jti names the sign-in, exp is one hour ahead), signature HMAC-SHA256 over "header.payload"
 * with the key "cognito-stand-in-key".
 */
public class CognitoUserPool {
    static final String TAG = "CognitoStandIn";
    private static final String SIGNING_KEY = "cognito-stand-in-key";
    private static final String HEADER_JSON = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Guards every pool's state. */
    static final Object LOCK = new Object();
    private static final Map<String, Store> STORES = new HashMap<>();

    static final class UserRecord {
        String password;
        boolean confirmed;
        String confirmationCode;
        String resetCode;
        String lastCode;
    }

    static final class Store {
        final Map<String, UserRecord> users = new HashMap<>();
        final Map<String, CognitoUserSession> sessions = new HashMap<>();
        /** Users whose cached tokens a password reset revoked: their next getSession fails. */
        final Set<String> revoked = new HashSet<>();
        /** user -> the id of their sign-in (origin_jti): kept while a session is renewed, dropped at sign-out or a password reset. */
        final Map<String, String> signIns = new HashMap<>();
    }

    private final Context context;
    private final Store store;

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.context = context;
        synchronized (LOCK) {
            Store s = STORES.get(userPoolId);
            if (s == null) {
                s = new Store();
                STORES.put(userPoolId, s);
            }
            this.store = s;
        }
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, SignUpHandler callback) {
        RuntimeException error = null;
        synchronized (LOCK) {
            if (userId == null || !EMAIL.matcher(userId).matches()) {
                error = new InvalidParameterException("Invalid email address format.");
            } else if (password == null || password.length() < 8) {
                error = new InvalidPasswordException("Password did not conform with policy: Password not long enough");
            } else if (store.users.containsKey(userId)) {
                error = new UsernameExistsException("User already exists");
            } else {
                UserRecord record = new UserRecord();
                record.password = password;
                record.confirmed = false;
                store.users.put(userId, record);
                record.confirmationCode = issueCode(userId, record, "Confirmation");
            }
        }
        final RuntimeException failure = error;
        final CognitoUser user = new CognitoUser(this, userId);
        post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.onSuccess(user, new SignUpResult(false));
        });
    }

    Context getContext() {
        return context;
    }

    Store store() {
        return store;
    }

    // ---- helpers for testers ----

    /** The last code (sign-up confirmation or password reset) issued to this user, or null. */
    public static String lastCodeFor(String username) {
        synchronized (LOCK) {
            for (Store s : STORES.values()) {
                UserRecord record = s.users.get(username);
                if (record != null && record.lastCode != null) return record.lastCode;
            }
            return null;
        }
    }

    /** Forgets all users, codes and sessions of every pool. */
    public static void resetStandIn() {
        synchronized (LOCK) {
            for (Store s : STORES.values()) {
                s.users.clear();
                s.sessions.clear();
                s.revoked.clear();
                s.signIns.clear();
            }
        }
    }

    /** The "username" of a token built by this stand-in, or null if it is malformed or badly signed. */
    public static String usernameFromToken(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) return null;
        String json;
        try {
            json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String prefix = "{\"username\":\"";
        if (!json.startsWith(prefix)) return null;
        StringBuilder out = new StringBuilder();
        for (int i = prefix.length(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c == '\\') {
                if (++i >= json.length()) return null;
                char e = json.charAt(i);
                if (e == 'u') {
                    if (i + 4 >= json.length()) return null;
                    out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return null;
    }

    // ---- internals ----

    /** Makes a new 6-digit code, remembers it as the user's last code and logs it. Call under LOCK. */
    static String issueCode(String username, UserRecord record, String kind) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        record.lastCode = code;
        Log.i(TAG, kind + " code for " + username + ": " + code);
        return code;
    }

    static CognitoUserSession newSession(String username, String signIn) {
        long exp = System.currentTimeMillis() / 1000L + 3600L;
        String payloadJson = "{\"username\":\"" + escape(username) + "\",\"origin_jti\":\"" + signIn + "\",\"exp\":" + exp + "}";
        String signingInput = base64Url(HEADER_JSON.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payloadJson.getBytes(StandardCharsets.UTF_8));
        String jwt = signingInput + "." + sign(signingInput);
        return new CognitoUserSession(username, new CognitoAccessToken(jwt), exp);
    }

    /** Delivers a callback on the main looper, as the SDK does for its handlers. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String sign(String signingInput) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64Url(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
