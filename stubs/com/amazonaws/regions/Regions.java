// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_2
}
