// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/** The stand-in never asks for challenges or MFA, so this is never handed out. */
public class ChallengeContinuation {
}
