// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

/** Wraps the JWT string built by CognitoUserPool; see CognitoUserPool for its format. */
public class CognitoAccessToken {
    private final String jwtToken;

    public CognitoAccessToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public String getJWTToken() {
        return jwtToken;
    }
}
