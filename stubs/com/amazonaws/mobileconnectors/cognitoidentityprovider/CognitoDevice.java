// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/** Remembered device; the stand-in never creates one (onSuccess gets null). */
public class CognitoDevice {
}
