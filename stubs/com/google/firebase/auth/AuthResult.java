// Stand-in for Firebase Authentication's AuthResult: the result of a sign-in by FirebaseAuth.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
