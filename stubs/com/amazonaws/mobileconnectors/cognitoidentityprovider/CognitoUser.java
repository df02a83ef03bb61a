// Stand-in for the AWS Cognito user pool SDK: keeps its users in memory in this process.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.UserRecord;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

/**
 * One user of a pool. The work runs at once on the calling thread; every handler callback is
 * posted to the main looper.
 */
public class CognitoUser {
    private static final String NOT_FOUND = "User does not exist.";

    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    /** Uses the session cached by an earlier sign-in in this process, else asks for credentials. */
    public void getSessionInBackground(AuthenticationHandler callback) {
        if (userId == null || userId.trim().isEmpty()) {
            CognitoUserPool.post(() -> callback.onFailure(new UserNotFoundException(NOT_FOUND)));
            return;
        }
        CognitoUserSession cached;
        boolean revoked;
        synchronized (CognitoUserPool.LOCK) {
            revoked = pool.store().revoked.contains(userId);
            cached = pool.store().sessions.get(userId);
            // A real SDK keeps tokens in the device's storage and renews an expired session with
            // its refresh token. Here an expired cached session is just dropped, and the user is
            // asked for credentials.
            if (cached != null && !cached.isValid()) {
                pool.store().sessions.remove(userId);
                cached = null;
            }
        }
        final CognitoUserSession session = cached;
        if (session != null) {
            CognitoUserPool.post(() -> callback.onSuccess(session, null));
        } else if (revoked) {
            CognitoUserPool.post(() -> callback.onFailure(new NotAuthorizedException("Refresh Token has been revoked")));
        } else {
            final AuthenticationContinuation continuation =
                    new AuthenticationContinuation(this, pool.getContext(), true, callback);
            CognitoUserPool.post(() -> callback.getAuthenticationDetails(continuation, userId));
        }
    }

    /** Signs in with the given details; called by AuthenticationContinuation.continueTask(). */
    public void authenticateInBackground(AuthenticationDetails details, AuthenticationHandler callback) {
        RuntimeException error = null;
        CognitoUserSession session = null;
        synchronized (CognitoUserPool.LOCK) {
            String name = details == null ? null : (details.getUserId() != null ? details.getUserId() : userId);
            UserRecord record = name == null ? null : pool.store().users.get(name);
            if (details == null) {
                error = new InvalidParameterException("Missing authentication details.");
            } else if (record == null) {
                error = new UserNotFoundException(NOT_FOUND);
            } else if (!record.password.equals(details.getPassword())) {
                error = new NotAuthorizedException("Incorrect username or password.");
            } else if (!record.confirmed) {
                error = new UserNotConfirmedException("User is not confirmed.");
            } else {
                session = CognitoUserPool.newSession(name, pool.store().signIns.computeIfAbsent(name, n -> java.util.UUID.randomUUID().toString()));
                pool.store().sessions.put(name, session);
                pool.store().revoked.remove(name);
            }
        }
        deliver(callback, error, session);
    }

    public void confirmSignUpInBackground(String confirmationCode, boolean forcedAliasCreation, GenericHandler callback) {
        RuntimeException error = null;
        synchronized (CognitoUserPool.LOCK) {
            UserRecord record = record();
            if (record == null) {
                error = new UserNotFoundException(NOT_FOUND);
            } else if (record.confirmed) {
                error = new InvalidParameterException("User is already confirmed.");
            } else if (record.confirmationCode == null || !record.confirmationCode.equals(confirmationCode)) {
                error = new CodeMismatchException("Invalid verification code provided, please try again.");
            } else {
                record.confirmed = true;
                record.confirmationCode = null;
            }
        }
        deliver(callback, error);
    }

    public void resendConfirmationCodeInBackground(VerificationHandler callback) {
        RuntimeException error = null;
        synchronized (CognitoUserPool.LOCK) {
            UserRecord record = record();
            if (record == null) {
                error = new UserNotFoundException(NOT_FOUND);
            } else if (record.confirmed) {
                error = new InvalidParameterException("User is already confirmed.");
            } else {
                // The new code is only stored, and logged by issueCode; a real pool sends it to
                // the user by email or SMS.
                record.confirmationCode = CognitoUserPool.issueCode(userId, record, "Confirmation");
            }
        }
        final RuntimeException failure = error;
        // The details always give the plain user id as destination and EMAIL as medium; a real
        // pool reports where it actually sent the code.
        CognitoUserPool.post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.onSuccess(new CognitoUserCodeDeliveryDetails(userId, "EMAIL"));
        });
    }

    public void forgotPasswordInBackground(ForgotPasswordHandler callback) {
        RuntimeException error = null;
        synchronized (CognitoUserPool.LOCK) {
            UserRecord record = record();
            if (record == null) {
                error = new UserNotFoundException(NOT_FOUND);
            } else {
                record.resetCode = CognitoUserPool.issueCode(userId, record, "Password reset");
            }
        }
        final RuntimeException failure = error;
        final ForgotPasswordContinuation continuation = new ForgotPasswordContinuation(this, callback);
        CognitoUserPool.post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.getResetCode(continuation);
        });
    }

    /** Sets a new password with a reset code; called by ForgotPasswordContinuation.continueTask(). */
    public void confirmPasswordInBackground(String verificationCode, String newPassword, ForgotPasswordHandler callback) {
        RuntimeException error = null;
        synchronized (CognitoUserPool.LOCK) {
            UserRecord record = record();
            if (record == null) {
                error = new UserNotFoundException(NOT_FOUND);
            } else if (record.resetCode == null || !record.resetCode.equals(verificationCode)) {
                error = new CodeMismatchException("Invalid verification code provided, please try again.");
            } else if (newPassword == null || newPassword.length() < 8) {
                // The minimum of 8 characters is fixed here, as it is in
                // changePasswordInBackground. A real user pool checks whatever password policy is
                // configured for it, which may ask for more.
                error = new InvalidParameterException("Password did not conform with policy: Password not long enough");
            } else {
                record.password = newPassword;
                record.resetCode = null;
                if (pool.store().sessions.remove(userId) != null) pool.store().revoked.add(userId);
                pool.store().signIns.remove(userId);
            }
        }
        final RuntimeException failure = error;
        CognitoUserPool.post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.onSuccess();
        });
    }

    /** Needs a signed-in (cached, valid) session for this user. */
    public void changePasswordInBackground(String oldUserPassword, String newUserPassword, GenericHandler callback) {
        RuntimeException error = null;
        synchronized (CognitoUserPool.LOCK) {
            UserRecord record = record();
            CognitoUserSession session = userId == null ? null : pool.store().sessions.get(userId);
            if (record == null || session == null || !session.isValid()) {
                error = new NotAuthorizedException("User is not signed in.");
            } else if (!record.password.equals(oldUserPassword)) {
                error = new NotAuthorizedException("Incorrect username or password.");
            } else if (newUserPassword == null || newUserPassword.length() < 8) {
                error = new InvalidParameterException("Password did not conform with policy: Password not long enough");
            } else {
                record.password = newUserPassword;
            }
        }
        deliver(callback, error);
    }

    /** Drops this user's cached session. */
    public void signOut() {
        synchronized (CognitoUserPool.LOCK) {
            if (userId != null) {
                pool.store().sessions.remove(userId);
                pool.store().signIns.remove(userId);
            }
        }
    }

    private UserRecord record() {
        return userId == null ? null : pool.store().users.get(userId);
    }

    private static void deliver(GenericHandler callback, RuntimeException failure) {
        CognitoUserPool.post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.onSuccess();
        });
    }

    private static void deliver(AuthenticationHandler callback, RuntimeException failure, CognitoUserSession session) {
        CognitoUserPool.post(() -> {
            if (failure != null) callback.onFailure(failure);
            else callback.onSuccess(session, null);
        });
    }
}
