// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

/** Takes the reset code and the new password; continueTask() applies them. */
public class ForgotPasswordContinuation {
    private final CognitoUser user;
    private final ForgotPasswordHandler callback;
    private String verificationCode;
    private String password;

    public ForgotPasswordContinuation(CognitoUser user, ForgotPasswordHandler callback) {
        this.user = user;
        this.callback = callback;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void continueTask() {
        user.confirmPasswordInBackground(verificationCode, password, callback);
    }
}
