/*
 * Keeps one assigned user and that user's scoring settings, drives a MobileSdk instance configured
 * from those settings, and persists the assignment so a new AutoSigner restores it. assignUser
 * fetches settings through PCUsersManager, and setScoringSettings stores them and rebuilds
 * MobileSdk. If autosign is on, the public key is registered first; assign then persists the user
 * and start runs MobileSdk, which fires the pending callback once. The session listener writes
 * each opened session ID into the settings, stops the SDK and remembers the ID so later settings
 * get it too. autoSign hands off to PCTransactionsManager only when the user, transaction and
 * settings all allow it.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

import com.group_ib.sdk.MobileSdk;
import com.group_ib.sdk.SessionListener;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * The constructor registers each new object as the static instance, so getInstance returns null
 * until one is built and then the most recently built one.
 */
public class AutoSigner {

    private static final String TAG = "AutoSigner";
    private static final String KEY_STORAGE_USER_ID = "user_id";
    private Context context;

    /**
     * Pending callback from start; startMobileSdk calls and clears it on success, and start clears
     * it on failure, so it fires at most once.
     */
    private PCAutoSignerCallback callback;
    /**
     * Stays null until initMobileSdk succeeds with settings whose getGib() is non-null;
     * startMobileSdk and assignUser report PCError(21) while it is null.
     */
    MobileSdk mobileSdk;
    private PCUser pcUser;
    /**
     * Set true only after mobileSdk.run() returns normally, and false on every init and stop, so
     * stopMobileSdk calls stop() only on a running SDK.
     */
    private boolean isRunning;
    private ScoringSettings scoringSettings;
    /**
     * Last session ID from the listener; reset does not clear it, and setScoringSettings copies it
     * into any later settings.
     */
    private String savedSessionId;

    private static AutoSigner instance;

    public static AutoSigner getInstance() {
        return instance;
    }


    //  CONSTRUCTOR_________________________________________________________________________________________

    AutoSigner(Context context) {
        // Assigned before load() so getInstance already returns this object while the stored user
        // is being restored.
        instance = this;
        this.context = context;
        savedSessionId = null;

        load();
    }

    //  SAVE/LOAD___________________________________________________________________________________________

    private void load() {

        // Any exception while reading or restoring the stored user is caught and printed, leaving
        // the object with no assigned user.
        try {
            JSONObject jo = new JSONObject(La.e().j());
            String sUserId = zb.d(jo, KEY_STORAGE_USER_ID);

            PCUser pcUser;
            if ((pcUser = La.e().c(sUserId)) != null) {
                // With no stored getGib() the settings are fetched again; only a result with error
                // type 0 is applied and assigned, and network errors are ignored.
                if (pcUser.getGib() == null) {
                    PCUsersManager.getScoringSettings(pcUser, new PCNetAutoSignerCallback() {
                        @Override
                        public void success(ScoringSettings scoringSettings) {
                            if (scoringSettings.getError().getType() == 0) {
                                AutoSigner.this.setScoringSettings(scoringSettings);
                                // A null callback is passed because nobody waits for the result
                                // during restore.
                                AutoSigner.this.assign(pcUser, null);
                            }
                        }
                        @Override
                        public void error(PCNetError e) {

                        }
                    });
                }
                else {
                    // The stored getGib() is reused in fresh settings and the SDK is started
                    // directly, without assign, so nothing is re-saved or re-updated.
                    this.pcUser = pcUser;

                    ScoringSettings scoringSettings = new ScoringSettings();
                    scoringSettings.setGib(pcUser.getGib());
                    setScoringSettings(scoringSettings);

                    start(null);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save() {
        if (pcUser != null) {
            try {
                JSONObject jo = new JSONObject();
                // Written under the same key that load reads back.
                jo.put(KEY_STORAGE_USER_ID, pcUser.getStorageId());
                La.e().d(jo.toString());
            }
            catch (Exception e) {}
        }
        else {
            // Storing null lets reset clear the assignment, so the next load finds no user.
            La.e().d(null);
        }
    }

    //  PRIVATE METHODS_________________________________________________________________________________________

    private void initMobileSdk() {
        // Without settings that carry getGib(), nothing is built and mobileSdk keeps its previous
        // value.
        if (getScoringSettings() != null && getScoringSettings().getGib() != null) {
            try {
            p.d(TAG, "Initializing MobileSdk");
                // The new instance has not been run yet.
                isRunning = false;
                mobileSdk = MobileSdk.init(context)
                    .setUrlRetries(getScoringSettings().getGib().f())
                    .setMaxPackagesPerCert(1)
                    .setURL(getScoringSettings().getGib().e())
                    .setLogURL(getScoringSettings().getGib().c())
                    .setTargetURL(getScoringSettings().getGib().d())
                    .setCustomerId(getScoringSettings().getGib().a())
                    .setSessionListener(new SessionListener() {
                        // sessionOpened writes the ID into the current settings and stops the SDK;
                        // the ID is then kept for settings applied later.
                        public void onSessionOpened(String SID) {
                        p.c(TAG, "onSessionOpened, SID: " + SID);
                            AutoSigner.this.sessionOpened(SID);
                            AutoSigner.this.savedSessionId = SID;
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }catch (Error error){
                error.printStackTrace();
            }
        }

    }

    private void sessionOpened(String SID) {
        scoringSettings.getGib().a(SID);
        stopMobileSdk();
    }

    /**
     * The saved session ID is applied before initMobileSdk; getGib() must be non-null whenever a
     * session ID has been saved.
     */
    final void setScoringSettings(ScoringSettings scoringSettings) {
        this.scoringSettings = scoringSettings;
        p.d(TAG, "Saved session id: " + savedSessionId);

        if(savedSessionId != null) {
            this.scoringSettings.getGib().a(savedSessionId);
        }

        initMobileSdk();
    }

    /**
     * Needs scoringSettings already set; the previous user's SDK is stopped, the user gets the
     * current getGib(), is updated and persisted, then the SDK starts.
     */
    final void assign(PCUser pcUser, final PCAutoSignerCallback callback) {
        if (this.pcUser != null) {
            stopMobileSdk();
        }
        this.pcUser = pcUser;
        this.pcUser.setGib(getScoringSettings().getGib());
        PCUsersManager.update(this.pcUser);
        this.save();

        start(callback);
    }

    /**
     * The callback is stored first because startMobileSdk reports success through this field; when
     * start fails with a null callback, nothing is reported.
     */
    private void start(PCAutoSignerCallback callback) {
        p.a(TAG, "Saving callback in advance to call later in case of success");
        this.callback = callback;
        PCError mobileSdkInitError;
        // If pcUser is null the SDK is not run, the result is still type 0 and the callback stays
        // stored until a later successful start.
        if ((mobileSdkInitError = this.startMobileSdk()).getType() != 0 && callback != null) {
            callback.error(mobileSdkInitError, null);
            this.callback = null;
        }
    }


    //  PUBLIC METHODS______________________________________________________________________________________

    /**
     * Automatically do all the things around assigning AutoSigning props to PCUsers and registering
     * their keys with backend
     * @param pcUser User object to assign
     * @param callback Executed on errors or success
     */
    public void assignUser(final PCUser pcUser, final PCAutoSignerCallback callback) {

        // A null or scoring-disabled user is rejected with PCError(22) before any network call.
        if (pcUser == null || !pcUser.isScoringEnabled()) callback.error(new PCError(22), null);
        else {
            p.d(TAG, "user not null, scoring enabled");
            PCUsersManager.getScoringSettings(pcUser, new PCNetAutoSignerCallback() {
                @Override
                public void success(final ScoringSettings scoringSettings) {
                    if (scoringSettings.getError().getType() != 0) {
                        callback.error(scoringSettings.getError(), null);
                    } else {

                        // mobileSdk is checked only after setScoringSettings has tried to rebuild
                        // it from these settings.
                        AutoSigner.this.setScoringSettings(scoringSettings);

                        p.d(TAG, "got scoring settings, everything is alright");
                        if (mobileSdk == null) callback.error(new PCError(21), null);
                        else {
                            p.d(TAG, "mobilesdk inited");
                            if (!pcUser.isAutosignEnabled()) {
                                p.a(TAG, "autosign disabled");
                                // With autosign disabled, no key is registered and the user is
                                // assigned straight away.
                                AutoSigner.this.assign(pcUser, callback);
                            } else {
                                p.a(TAG, "autosign enabled");

                                PCUsersManager.registerAutoSignPublicKey(pcUser, new PCNetCallback() {
                                    @Override
                                    public void success() {
                                        p.d(TAG, "register public key successful");
                                        p.d(TAG, "private key handle is " + pcUser.getHandle_autoSign());
                                        //and only after storage update do final success callback call
                                        AutoSigner.this.assign(pcUser, callback);
                                    }

                                    @Override
                                    public void error(PCNetError error) {
                                        //if we couldn't register public key, do full error callback immediately
                                        p.b(TAG, "register public key failed");
                                        // Network failures reach the caller with a null PCError
                                        // and the PCNetError set.
                                        callback.error(null, error);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void error(PCNetError error) {
                    callback.error(null, error);
                    p.b(TAG, "getScoringSettings::error = " + error.getHTTPPayload());
                }
            });

        }
    }

    /**
     * Sign transaction with currently assigned PCUser and GIB to sign it
     * @param transaction PCTransaction which you want to sign
     * @param callback Executed on errors or success
     */
    public void autoSign(final PCTransaction transaction, final PCAutoSignerCallback callback) {
        // If any user, transaction or settings check fails, PCError(23) is returned without a
        // network call.
        if (pcUser == null || !pcUser.isAutosignEnabled() || transaction == null || !transaction.isAutosignEnabled()
                || getScoringSettings() == null || getScoringSettings().getGib() == null
                || getScoringSettings().getGib().b() == null) {

            callback.error(new PCError(23), null);
        } else {
            // The wrapper passes success and both error values to the caller unchanged.
            PCTransactionsManager.autoSign(pcUser, transaction, getScoringSettings().getGib().b(), new PCAutoSignerCallback() {
                @Override
                public void success() {
                    callback.success();
                }

                @Override
                public void error(final PCError error, final PCNetError netError) {
                    callback.error(error, netError);
                }
            });
        }
    }

    /**
     * Additionally to everything, ID of assigned PCUser is needed sometimes
     * @return ID of assigned PCUser
     */
    public String getAssignedUserId() {
        if (pcUser == null) return null;
        else return pcUser.getUserId();
    }

    /**
     * @return ScoringSettings that are currently assigned
     */
    protected ScoringSettings getScoringSettings() {
        return scoringSettings;
    }

    /**
     * @param userId PCUser objects id for which you need ScoringSettings
     * @return ScoringSettings of a specified Pcuser if it's currently assigned or null if it's not assigned
     */
    protected ScoringSettings getScoringSettings(String userId) {
        // Matching ignores case, so with an assigned user ID "AbC" a query for "abc" returns the
        // settings.
        if (pcUser != null && pcUser.getUserId().equalsIgnoreCase(userId)) return scoringSettings;
        return null;
    }

    /**
     * Runs MobileSdk for the assigned PCUser
     * @return PCError with type 0 if everything's fine, an error type otherwise
     */
    protected PCError startMobileSdk() {

        // Starts at 21 when no SDK exists and 0 otherwise; a missing user leaves the 0 in place
        // without running anything.
        PCError returnValue = new PCError(mobileSdk == null ? 21 : 0);

        if (mobileSdk != null && pcUser != null) {
            // A running SDK is stopped before run() so it is restarted rather than run twice.
            if (isRunning) stopMobileSdk();

            try {
                mobileSdk.run();
                isRunning = true;
                if (callback != null) {
                    callback.success();
                    callback = null;
                }
            } catch (Exception e) {
                // On either failure isRunning remains false and the stored callback is not called.
                returnValue = new PCError(21);
            } catch (NoClassDefFoundError e){
                returnValue = new PCError(25);
            }

        }
        return returnValue;
    }

    /**
     * Stops MobileSdk if it is running
     * @return PCError with type 0 if MobileSdk exists, an error type otherwise
     */
    protected PCError stopMobileSdk() {
        // isRunning is cleared even when stop() is skipped; the result is PCError(24) only when no
        // SDK exists.
        if (mobileSdk != null && isRunning) {
            mobileSdk.stop();
        }

        this.isRunning = false;
        return new PCError(mobileSdk == null ? 24 : 0);
    }

    /**
     * mobileSdk and savedSessionId are kept; only the user and settings are cleared and the empty
     * assignment is persisted.
     */
    protected void reset() {
        stopMobileSdk();
        pcUser = null;
        scoringSettings = null;

        save();
    }

    /**
     * Checks the same getGib().b() value that autoSign needs before it will sign.
     */
    public boolean isReady() {
        return scoringSettings != null && scoringSettings.getGib() != null && scoringSettings.getGib().b() != null;
    }

}
