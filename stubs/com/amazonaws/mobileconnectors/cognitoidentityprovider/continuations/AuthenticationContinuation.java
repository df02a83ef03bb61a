// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import android.content.Context;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

/** Carries the user's credentials into a sign-in; the result always arrives on the main looper. */
public class AuthenticationContinuation {
    private final CognitoUser user;
    private final AuthenticationHandler callback;
    private AuthenticationDetails authenticationDetails;

    public AuthenticationContinuation(CognitoUser user, Context context, boolean runInBackground,
                                      AuthenticationHandler callback) {
        this.user = user;
        this.callback = callback;
    }

    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    public void continueTask() {
        user.authenticateInBackground(authenticationDetails, callback);
    }
}
