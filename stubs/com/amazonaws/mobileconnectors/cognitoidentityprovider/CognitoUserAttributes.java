// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/** User attributes for sign-up; the app passes an empty set and the stand-in ignores them. */
public class CognitoUserAttributes {
    public CognitoUserAttributes() {
    }
}
