// Stand-in for the Firebase instance id result: the push token that FirebaseInstanceId issued.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
