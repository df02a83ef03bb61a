// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

public interface ForgotPasswordHandler {
    void onSuccess();

    void getResetCode(ForgotPasswordContinuation continuation);

    void onFailure(Exception exception);
}
