package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCLoginCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

/**
 * The object with which you can log in to a service.
 */
public class PCLogin implements Serializable {

    private String systemId;
    private String sessionId;
    private String loqUrl;
    private String pulp;
    private long expiresAtMillis;
    private PCUser user;
    PCTransaction transaction;

    /**
     * Builds a login from a JSON string. Keys sid, expires, sysId, loqUrl and pulp must all be
     * present, or error 28 is reported. If expires is already past, error 27 is reported. If no
     * local user has this system id, error 26 is reported. Every outcome goes to the callback
     * through PCSDK.runCallback, and nothing is returned directly.
     */
    public static void importFromJson(String loginJson, GetLoginDataCallback callback) {
        try {
            JSONObject obj = new JSONObject(loginJson);
            if (!obj.has("sid") || !obj.has("expires") || !obj.has("sysId") ||
                    !obj.has("loqUrl") || !obj.has("pulp"))
                PCSDK.runCallback(() -> callback.error(new PCError(28)));
            else {
                // expires is in whole seconds, and the clock is in milliseconds, truncated by
                // integer division. For example, expires=100 is still valid at 100999 ms (100 is
                // not less than 100), but expired at 101000 ms, so the login stays usable through
                // its final second.
                if (obj.getLong("expires") < SdkHelper.totpClock.currentTimeMillis() / 1000)
                    PCSDK.runCallback(() -> callback.error(new PCError(27)));
                else {
                    String systemId = obj.getString("sysId");
                    int count = 0;
                    for (PCUser user : PCUsersManager.listStorage()) {
                        // System ids are compared case-insensitively, the same way as in
                        // suggestUsers and validateState.
                        if (user.systemId.equalsIgnoreCase(systemId))
                            count++;
                    }
                    if (count == 0) {
                        // No one local user is registered at this system id.
                        PCSDK.runCallback(() -> callback.error(new PCError(26)));
                    } else {
                        // A login is created only when at least one local user matches the system
                        // id. user and transaction start as null, so confirm and decline fail
                        // validation until requestLoginTransaction has filled both.
                        PCLogin result = new PCLogin();
                        result.sessionId = obj.getString("sid");
                        result.systemId = obj.getString("sysId");
                        result.loqUrl = obj.getString("loqUrl");
                        result.pulp = obj.getString("pulp");
                        // Stored in milliseconds because validateState compares it with the raw
                        // clock value; for example, 100 s becomes 100000 ms.
                        result.expiresAtMillis = obj.getLong("expires") * 1000;
                        result.user = null;
                        result.transaction = null;
                        PCSDK.runCallback(() -> callback.success(result));
                    }
                }
            }
        } catch (Exception e) {
            // A malformed document or a value of the wrong type is reported with the same code 28
            // as a missing key.
            Logger.logErrorWithThrowable("PCLogin", e.getMessage(), e);
            PCSDK.runCallback(() -> callback.error(new PCError(28)));
        }
    }

    /**
     * Instances are created only by importFromJson.
     */
    private PCLogin() {
    }

    /**
     * Checks that the chosen user, the transaction and the expiration time allow the requested action.
     *
     * @param requireTransaction Do we have to use a transaction to login
     * @return 0 on success, otherwise an error code
     */
    private int validateState(boolean requireTransaction) {
        // The checks run in a fixed order, so only the first failing one is reported: wrong or
        // missing user (30), then missing transaction (29), then expiry (27). Expiry is checked
        // only when no transaction is required, so confirm and decline are not stopped here by the
        // login's own expiry.
        if (user == null || !user.getSystemId().equalsIgnoreCase(systemId))
            return 30;
        if (requireTransaction && transaction == null)
            return 29;
        if (!requireTransaction && expiresAtMillis < SdkHelper.totpClock.currentTimeMillis())
            return 27;
        return 0;
    }

    /**
     * Proposes to login, using one of the local users.
     *
     * @return list of local users that can be used to login
     */
    public List<PCUser> suggestUsers() {
        List<PCUser> allUsers = PCUsersManager.listStorage();
        List<PCUser> result = new ArrayList<>();
        for (PCUser user : allUsers) {
            if (user.systemId.equalsIgnoreCase(systemId))
                result.add(user);
        }
        return result;
    }

    /**
     * Requests login transaction, that suit to this import.
     *
     * @param user     User, that you choose to login.
     * @param callback Callback, that is called on success or error.
     */
    public void requestLoginTransaction(PCUser user, GetLoginTransactionCallback callback) {
        // The user is stored before validation, so it stays set even when this request is
        // rejected.
        this.user = user;
        int validation = validateState(false);
        if (validation != 0) {
            PCSDK.runCallback(() -> callback.error(new PCError(validation), null));
            return;
        }
        // The steps run in this order: find the interactor, get the transaction id, fetch the
        // transaction, and fetch its binary data if it has any. Each failure goes to the callback
        // with whichever of the two error kinds that step provides; the other one is null.
        PCSDK.getInstance().interactionManager.detectInteractor(user, new LoginTransactionRequest(this, callback, user));
    }

    /**
     * Confirms login operation, signing it with local user's keys.
     *
     * @param callback Callback, that is called on success or error
     */
    public void confirm(PCGeneralCallback callback) {
        // Adapts the single-error callback to the two-argument one. An error that is neither
        // PCError nor PCNetError is reported as PCError 7.
        this.confirm(PCRegularKeysProcessor.getInstance(), new PCLoginCallback() {
            @Override
            public void success() {
                PCSDK.runCallback(() -> callback.success());
            }

            @Override
            public void error(PCAbstractError e) {
                if (e instanceof PCError) {
                    PCSDK.runCallback(() -> callback.error((PCError) e, null));
                } else if (e instanceof PCNetError) {
                    PCSDK.runCallback(() -> callback.error(null, (PCNetError) e));
                } else {
                    PCSDK.runCallback(() -> callback.error(new PCError(7), null));
                }
            }
        });
    }

    /**
     * Confirms login operation, signing it with local user's keys.
     *
     * @param keysProcessor Password dialog provider, that will ask user for password.
     * @param callback      Callback, that is called on success or error
     */
    public void confirm(@NonNull PCKeysProcessor keysProcessor, @NonNull PCLoginCallback callback) {
        // A transaction from requestLoginTransaction and the user it was requested for are
        // required.
        int validation = validateState(true);
        if (validation != 0) {
            PCSDK.runCallback(() -> callback.error(new PCError(validation)));
            return;
        }
        // The login transaction is signed as a one-element list, so onNextResult is expected once,
        // and it alone decides between success and error.
        PCTransactionsManager.sign(user, Collections.singletonList(transaction), keysProcessor, new PCMultipleConfirmationCallback() {
            @Override
            public void onNextResult(PCConfirmationResult result) {
                if (result.getError() == null)
                    PCSDK.runCallback(() -> callback.success());
                else
                    PCSDK.runCallback(() -> callback.error(result.error));
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    /**
     * Declines login operation.
     *
     * @param callback Callback, that is called on success or error
     */
    public void decline(PCGeneralCallback callback) {
        int validation = validateState(true);
        if (validation != 0) {
            PCSDK.runCallback(() -> callback.error(new PCError(validation), null));
            return;
        }
        // The declination object passed to the error callback is dropped; only the two error
        // values reach the caller.
        PCTransactionsManager.decline(user, transaction, new PCDeclineCallback() {
            @Override
            public void success() {
                PCSDK.runCallback(() -> callback.success());
            }

            @Override
            public void error(PCError e, PCNetError eNet, PCDeclination d) {
                PCSDK.runCallback(() -> callback.error(e, eNet));
            }
        });
    }

    /**
     * Declines login operation.
     *
     * @param keysProcessor Interface, that tells us where and how to get user's password
     * @param callback      Callback, that is called on success or error
     */
    public void decline(@NonNull PCKeysProcessor keysProcessor, @NonNull PCLoginCallback callback) {
        int validation = validateState(true);
        if (validation != 0) {
            PCSDK.runCallback(() -> callback.error(new PCError(validation)));
            return;
        }
        // The same one-element list approach as in confirm, here for declining with a keys
        // processor.
        PCTransactionsManager.decline(user, Collections.singletonList(transaction), keysProcessor, new PCMultipleDeclinationCallback() {
            @Override
            public void onNextResult(PCDeclinationResult result) {
                if (result.getError() == null)
                    PCSDK.runCallback(() -> callback.success());
                else
                    PCSDK.runCallback(() -> callback.error(result.error));
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    protected String getSessionId() {
        return this.sessionId;
    }

    protected String getLoqUrl() {
        return this.loqUrl;
    }

    protected PCUser getUser() {
        return this.user;
    }

    /**
     * A transaction with no text is marked Binary, and one with text is marked Combined. The pulp
     * is base64-decoded and appended to the binary data, and the confirmation type is forced to
     * Online. Each call appends the pulp again, and transaction must be non-null.
     */
    protected void prepareTransactionData() {
        if (this.transaction.transactionText == null || this.transaction.transactionText.isEmpty())
            this.transaction.dataType = PCTransaction.TransactionDataType.Binary;
        else
            this.transaction.dataType = PCTransaction.TransactionDataType.Combined;
        this.transaction.appendBinaryData(ByteConverter.base64ToByte(this.pulp));
        this.transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
    }

    @Override
    @NonNull
    public String toString() {
        // The pulp and the chosen user are not included.
        return "PCLogin{" +
                "sessionId='" + sessionId + '\'' +
                ", systemId='" + systemId + '\'' +
                ", loqUrl='" + loqUrl + '\'' +
                ", expirationTimeMillis=" + expiresAtMillis +
                '}';
    }

    public interface GetLoginDataCallback {
        void success(PCLogin login);

        void error(PCError error);
    }

    public interface GetLoginTransactionCallback {
        void success(PCTransaction transaction);

        void error(PCError ePC, PCNetError eNet);
    }

    /**
     * This callback is package-private; the network interactor reports the login transaction id
     * through it.
     */
    interface TransactionIdCallback extends PCTaskCallback {
        void success(String transactionId);

        void error(PCError ePC, PCNetError eNet);
    }
}
