// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {
    private final String destination;
    private final String deliveryMedium;

    public CognitoUserCodeDeliveryDetails(String destination, String deliveryMedium) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
    }

    public String getDestination() {
        return destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }
}
