// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.services.cognitoidentityprovider.model;

public class SignUpResult {
    private final boolean userConfirmed;

    public SignUpResult(boolean userConfirmed) {
        this.userConfirmed = userConfirmed;
    }

    public boolean isUserConfirmed() {
        return userConfirmed;
    }
}
