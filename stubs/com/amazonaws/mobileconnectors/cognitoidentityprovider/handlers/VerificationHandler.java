// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface VerificationHandler {
    void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium);

    void onFailure(Exception exception);
}
