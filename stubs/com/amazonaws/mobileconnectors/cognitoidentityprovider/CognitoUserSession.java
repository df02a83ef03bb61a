// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;

/** Session handed out by a successful sign-in; valid until the token's "exp" (one hour). */
public class CognitoUserSession {
    private final String username;
    private final CognitoAccessToken accessToken;
    private final long expiresAtEpochSeconds;

    CognitoUserSession(String username, CognitoAccessToken accessToken, long expiresAtEpochSeconds) {
        this.username = username;
        this.accessToken = accessToken;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
    }

    public CognitoAccessToken getAccessToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }

    public boolean isValid() {
        return System.currentTimeMillis() / 1000L < expiresAtEpochSeconds;
    }
}
