/*
 * Checks a login session given as JSON, then carries it through choosing a user, fetching the
 * server transaction, and signing or declining that transaction. importFromJson builds an instance
 * with user and transaction null. requestLoginTransaction sets user and starts the fetch chain
 * that stores transaction, and confirm and decline then act on that single transaction.
 * validateState gates each later step, so confirm and decline fail until a transaction has
 * arrived. Each result this class posts itself goes through PCSDK.runOnCallbackThread.
 */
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
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCLoginCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

public class PCLogin implements Serializable {
    private String sessionId;
    private String systemId;
    private String loqUrl;
    private long expirationTimeMillis;
    private String pulp;
    private PCUser user;
    /**
     * Package-private so the fetch chain can store the loaded transaction; it is null until then.
     */
    PCTransaction transaction;

    public interface GetLoginDataCallback{
        void success(PCLogin loginData);
        void error(PCError error);
    }

    /**
     * Reports exactly one outcome. It gives error 28 when any of the five keys is missing or
     * anything throws, and 27 when expires (epoch seconds) has already passed. It gives 26 when no
     * stored user has a matching sysId, compared case-insensitively. Otherwise it returns a new
     * instance with user and transaction left null.
     */
    public static void importFromJson(String loginDataText, GetLoginDataCallback callback){
        try{
            JSONObject loginJson = new JSONObject(loginDataText);
            if(!loginJson.has("sid")
            || !loginJson.has("expires")
            || !loginJson.has("sysId")
            || !loginJson.has("loqUrl")
            || !loginJson.has("pulp")) {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(28)));
                return;
            }
            long expiration = loginJson.getLong("expires");
            // The clock returns milliseconds, so it is divided by 1000 to compare in seconds.
            if(expiration < FingerprintConfig.clock.currentTimeMillis() / 1000){
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(27)));
                return;
            }
            String systemId = loginJson.getString("sysId");
            List<PCUser> users = PCUsersManager.listStorage();
            int usersWithSystem = 0;
            // Only whether a match exists matters here; the count is not kept. A stored user with
            // a null systemId throws and ends in error 28.
            for(PCUser user : users){
                if(user.systemId.equalsIgnoreCase(systemId))
                    usersWithSystem++;
            }
            if(usersWithSystem == 0){
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(26)));
                return;
            }
            PCLogin result = new PCLogin();
            result.sessionId = loginJson.getString("sid");
            result.systemId = loginJson.getString("sysId");
            result.loqUrl = loginJson.getString("loqUrl");
            result.pulp = loginJson.getString("pulp");
            // Stored in milliseconds to match validateState's comparison; for example, expires
            // 1000 becomes 1,000,000.
            result.expirationTimeMillis = loginJson.getLong("expires") * 1000;
            result.user = null;
            result.transaction = null;
            PCSDK.runOnCallbackThread(() -> callback.success(result));
        }
        catch (Exception ex){
            Logger.error("PCLogin", ex.getMessage(), ex);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(28)));
        }
    }

    private PCLogin(){
    }

    /**
     * Returns 0 when the step may proceed, otherwise an error code. The checks run in this order:
     * 30 when no user is set or its system differs, then, in transaction mode, 29 when no
     * transaction is loaded. Outside transaction mode, 27 means the session has expired;
     * transaction mode skips the expiry check.
     */
    private int validateState(boolean transactionMode){
        if(user == null || !user.getSystemId().equalsIgnoreCase(systemId))
            return 30;
        if(transactionMode && transaction == null)
            return 29;
        if(!transactionMode && expirationTimeMillis < FingerprintConfig.clock.currentTimeMillis())
            return 27;
        return 0;
    }

    /**
     * Returns a new list of the stored users whose systemId matches this session, compared
     * case-insensitively; the list is empty when none match.
     */
    public List<PCUser> suggestUsers(){
        List<PCUser> users = PCUsersManager.listStorage();
        List<PCUser> result = new ArrayList<>();
        for(PCUser user : users){
            if(user.systemId.equalsIgnoreCase(systemId))
                result.add(user);
        }
        return result;
    }

    public interface GetLoginTransactionCallback{
        void success(PCTransaction transaction);
        void error(PCError error, PCNetError netError);
    }

    /**
     * The user is assigned before validation because validateState reads the field, so it stays
     * set even when validation fails. On success the work passes to interactor detection, and
     * LoginTransactionRequest carries the chain that loads the transaction.
     */
    public void requestLoginTransaction(PCUser user, GetLoginTransactionCallback callback){
        this.user = user;
        int validationStatus = validateState(false);
        if(validationStatus != 0){
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(validationStatus), null));
            return;
        }
        PCSDK.getInstance().eventSender.detectInteractor(user, new LoginTransactionRequest(this, callback, user));
    }

    /**
     * Signs with the shared regular keys processor and adapts the two-slot callback. A PCError
     * goes in the first slot and a PCNetError in the second; any other error type becomes PCError
     * 7.
     */
    public void confirm(PCGeneralCallback callback){
        confirm(PCRegularKeysProcessor.getInstance(), new PCLoginCallback() {
            @Override
            public void success() {
                PCSDK.runOnCallbackThread(callback::success);
            }

            @Override
            public void error(PCAbstractError error) {
                if(error instanceof PCError)
                    PCSDK.runOnCallbackThread(() -> callback.error((PCError) error, null));
                else if(error instanceof PCNetError)
                    PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) error));
                else
                    PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7), null));

            }
        });
    }

    /**
     * Requires a loaded transaction, which is signed as a one-element list. Each result given to
     * onNextResult becomes success or that result's error.
     */
    public void confirm(@NonNull PCKeysProcessor keysProcessor, @NonNull PCLoginCallback callback){
        int status = validateState(true);
        if(status != 0){
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(status)));
            return;
        }

        PCTransactionsManager.sign(user, Collections.singletonList(transaction), keysProcessor, new PCMultipleConfirmationCallback() {
            @Override
            public void onNextResult(PCConfirmationResult result) {
                if(result.getError() == null)
                    PCSDK.runOnCallbackThread(callback::success);
                else
                    PCSDK.runOnCallbackThread(() -> callback.error(result.error));
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Declines the single transaction without a keys processor; the declination handed to the
     * error callback is dropped.
     */
    public void decline(PCGeneralCallback callback){
        int status = validateState(true);
        if(status != 0){
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(status), null));
            return;
        }

        PCTransactionsManager.decline(user, transaction, new PCDeclineCallback() {
            @Override
            public void error(PCError error, PCNetError netError, PCDeclination declination) {
                PCSDK.runOnCallbackThread(() -> callback.error(error, netError));
            }

            @Override
            public void success() {
                PCSDK.runOnCallbackThread(callback::success);
            }
        });
    }

    /**
     * Uses the same checks as confirm, but declines the one-element list with the given keys
     * processor. Each declination result becomes success or its error.
     */
    public void decline(@NonNull PCKeysProcessor keysProcessor, @NonNull PCLoginCallback callback){
        int status = validateState(true);
        if(status != 0){
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(status)));
            return;
        }

        PCTransactionsManager.decline(user, Collections.singletonList(transaction), keysProcessor, new PCMultipleDeclinationCallback() {
            @Override
            public void onNextResult(PCDeclinationResult result) {
                if(result.getError() == null)
                    PCSDK.runOnCallbackThread(callback::success);
                else
                    PCSDK.runOnCallbackThread(() -> callback.error(result.error));
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    protected String getSessionId(){
        return sessionId;
    }

    protected String getLoqUrl(){
        return loqUrl;
    }

    protected PCUser getUser(){
        return user;
    }

    /**
     * Throws NullPointerException unless transaction is set. Null or empty textData marks the data
     * Binary and anything else Combined. The base64 pulp is decoded and attached, and the
     * confirmation type is set to Online.
     */
    protected void prepareTransaction(){
        if(transaction.textData == null || transaction.textData.isEmpty())
            transaction.dataType = PCTransaction.TransactionDataType.Binary;
        else
            transaction.dataType = PCTransaction.TransactionDataType.Combined;
        transaction.setPulp(ByteConverter.base64ToByte(pulp));
        transaction.confirmationType = PCTransaction.PCTypeConfirmation.Online;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out pulp, user and transaction.
        return "PCLogin{" +
                "sessionId='" + sessionId + '\'' +
                ", systemId='" + systemId + '\'' +
                ", loqUrl='" + loqUrl + '\'' +
                ", expirationTimeMillis=" + expirationTimeMillis +
                '}';
    }

    /**
     * Receives the transaction id the interactor obtains for this login, or the error pair.
     */
    interface LoginTransactionIdCallback extends PCTaskCallback {
        void success(String transactionId);
        void error(PCError error, PCNetError netError);
    }
}
