// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {
    void onSuccess();

    void onFailure(Exception exception);
}
