/*
 * Holds the shared state of a user record: system and user identifiers, key flags, versions,
 * encrypted key material, checksums, native handle values and per-code-type expiration intervals.
 * The nested Builder collects values through void setters and folds the boolean and policy options
 * into one keyFlags int. Its build() picks the concrete subclass from the system type and copies
 * every field across in one pass. After construction the record is changed through protected
 * setters, and setKAuth also tracks whether the auth material was replaced after activation,
 * unless old storage is in use. Subclasses supply the abstract flag accessors.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Абстрактный родительский класс для разных классов, представляющих разные пользователи.
 */
abstract class AbstractUser implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 325432598344979011L;
    private static final String TAG = "AbstractUser";

    protected PCUser.PCTypeSystem type;
    protected String systemId;
    protected String systemName;
    protected String userId;
    /**
     * Tracked separately from activationState: build() derives it from the activation state, and
     * setKAuth may move it from NOT_ACTIVATED to ACTIVATED, which decides whether later kAuth
     * replacements count.
     */
    enum AuthEncryptedState {NOT_ACTIVATED, ACTIVATED};

    protected String storageId;


    protected String codeExpirationInterval;

    protected String pcInteractionUrl;
    /**
     * Single int holding every option the Builder folds in; setScoringEnabled and
     * setAutosignEnabled replace it later.
     */
    protected int keyFlags;
    protected Date expirationDate;

    protected int keyVersion;
    protected int apiVersion;
    protected int storageVersion;

    /**
     * Set by setKAuth outside old storage, or copied in directly by the builder; build() does not
     * recompute it.
     */
    protected boolean wasAuthEncrypted;
    protected String keyName;
    protected PCUser.ActivationState activationState;
    /**
     * Per-code-type interval; build() adds an entry only for positive values, so an absent key
     * means no interval was given.
     */
    protected HashMap<PCUser.PCCodeType, Integer> intervals = new HashMap<>();
    protected String registeredPushToken;
    protected String registeredMFMSecurityToken;
    protected PCUser.ExtendedAuthMethods[] extAuthAvailableMethods;

    /**
     * encryptedHMAC and kAuth are the two parts of the encrypted key value: setEncryptedKeyValue
     * gives the range before the midpoint to encryptedHMAC and the rest to kAuth.
     */
    protected byte[] encryptedHMAC;
    protected byte[] kAuth;
    protected AuthEncryptedState authEncryptedState;

    protected byte[] encryptedPrivateKey;
    protected byte[] publicKey;

    protected byte[] encryptedAutoSignPrivateKey;
    protected byte[] publicAutoSignKey;

    protected long handleHmac;
    protected long handleAuth;
    protected long handleEcdsa;
    protected long handleAutoSign;
    protected long handlePassword;

    protected String encryptingAlgorithm;
    protected boolean isFingerPrintSet;

    protected String checksumKeyValue;
    protected String checksumPrivateKey;
    protected String checksumPrivateAutoSignKey;
    protected String uuid;

    protected Fb.a gib;

    /**
     * Subclasses decide how each of these maps onto stored state, while the Builder writes the
     * same options into keyFlags.
     */
    protected abstract boolean isWithFingerPrint();
    protected abstract void setWithFingerPrint(boolean withFingerPrint);

    protected abstract boolean isDenyRenewPubKey();
    protected abstract void setDenyRenewPubKey(boolean denyRenewPubKey);

    protected abstract boolean isCollectEvents();
    protected abstract void setCollectEvents(boolean captureEvents);

    protected abstract boolean isCollectDeviceInfo();
    protected abstract void setCollectDeviceInfo(boolean collectDeviceInfo);

    protected abstract boolean isCollectSIMInfo();
    protected abstract void setCollectSIMInfo(boolean collectSIMInfo);

    protected abstract boolean isCollectLocation();
    protected abstract void setCollectLocation(boolean collectLocation);

    protected abstract int getPasswordPolicy();
    protected abstract void setPasswordPolicy(int policy);

    protected abstract boolean isDenyStoreWithOSProtection();
    protected abstract void setDenyStoreWithOSProtection(boolean denyStoreWithOSProtection);

    /**
     * The result depends only on the flag argument, not on the keyFlags field, so callers must
     * pass the value they want tested.
     */
    protected boolean isScoringEnabled(int flag){return Mb.i(flag);}
    /**
     * Replaces keyFlags with a value computed from the keyFlag argument, so the current field
     * value is ignored unless the caller passes it in.
     */
    protected void setScoringEnabled(int keyFlag, boolean scoringEnabled){
        keyFlags = Mb.h(keyFlag, scoringEnabled);
    }

    /**
     * Like isScoringEnabled, this reads only its argument.
     */
    protected boolean isAutosignEnabled(int flag){return Mb.b(flag);}
    protected void setAutosignEnabled(int keyFlag, boolean enabled){
        keyFlags = Mb.a(keyFlag, enabled);
    }




    /**
     * Builder.build() overwrites this with the builder's value, which is null if activate() was
     * never called.
     */
    protected AbstractUser() {
        activationState = PCUser.ActivationState.NOT_INITIALIZED;
    }

    /**
     * Each call returns a fresh Builder; its setters return void, so calls cannot be chained.
     */
    protected static Builder builder() {
        return new Builder();
    }

    protected String getEncryptingAlgorithm() {
        return encryptingAlgorithm;
    }

    protected void setEncryptingAlgorithm(String encryptingAlgorithm) {
        this.encryptingAlgorithm = encryptingAlgorithm;
    }


    protected boolean isFingerPrintSet() {
        return isFingerPrintSet;
    }

    protected void setFingerPrintSet(boolean fingerPrintSet) { isFingerPrintSet = fingerPrintSet; }

    protected String getChecksumKeyValue() {
        return checksumKeyValue;
    }

    protected void setChecksumKeyValue(String checksumKeyValue) {
        this.checksumKeyValue = checksumKeyValue;
    }

    protected String getChecksumPrivateKey() {
        return checksumPrivateKey;
    }

    protected void setChecksumPrivateKey(String checksumPrivateKey) {
        this.checksumPrivateKey = checksumPrivateKey;
    }

    protected String getChecksumPrivateAutoSignKey() {
        return checksumPrivateAutoSignKey;
    }

    protected void setChecksumPrivateAutoSignKey(String checksumPrivateAutoSignKey) {
        this.checksumPrivateAutoSignKey = checksumPrivateAutoSignKey;
    }

    protected void setRegisteredPushToken(String registeredPushToken) {
        this.registeredPushToken = registeredPushToken;
    }

    protected String getRegisteredMFMSecurityToken() {
        return registeredMFMSecurityToken;
    }

    protected void setRegisteredMFMSecurityToken(String registeredMFMSecurityToken) {
        this.registeredMFMSecurityToken = registeredMFMSecurityToken;
    }

    protected int getKeyVersion() {
        return keyVersion;
    }

    protected void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    protected int getApiVersion() {
        return this.apiVersion;
    }

    protected void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    protected int getStorageVersion() {
        return this.storageVersion;
    }

    /**
     * True for storage version 3 or below, or for any instance of t whatever its version; build()
     * creates t for every non-Regular type, so those users always take this branch.
     */
    protected boolean useOldStorage(){
        boolean oldStorage = getStorageVersion() <= 3 || this instanceof t ;
        l.c(TAG,"useOldStorage::oldStorage = " + oldStorage);
        return oldStorage;
    }
    protected void setStorageVersion(int storageVersion) {
        this.storageVersion = storageVersion;
    }

    protected byte[] getEncryptedHMAC() {
        return encryptedHMAC;
    }

    protected byte[] getkAuth() {
        return kAuth;
    }

    /**
     * Public, unlike the other accessors; reports the value last computed by setKAuth or copied in
     * by build().
     */
    public boolean wasAuthEncrypted() { return  wasAuthEncrypted;}

    protected byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    protected byte[] getEncryptedAutoSignPrivateKey() {
        return encryptedAutoSignPrivateKey;
    }

    protected int getKeyFlags() {
        return keyFlags;
    }

    protected String getCodeExpirationInterval() {
        return codeExpirationInterval;
    }

    protected String getUuid() {
        return uuid;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setType(PCUser.PCTypeSystem type) {
        this.type = type;
    }

    protected void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected void setCodeExpirationInterval(String codeExpirationInterval) {
        this.codeExpirationInterval = codeExpirationInterval;
    }

    protected void setPcInteractionUrl(String pcInteractionUrl) {
        this.pcInteractionUrl = pcInteractionUrl;
    }

    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    /**
     * Splits at length / 2: for 64 bytes the ranges passed are 0..32 and 32..64, and for 65 bytes
     * they are 0..32 and 32..65. A null array throws NullPointerException. Because the second part
     * goes through setKAuth, its re-encryption tracking applies here too.
     */
    protected void setEncryptedKeyValue(byte[] encryptedKeyValue) {
        setEncryptedHMAC(j.a(encryptedKeyValue, 0, encryptedKeyValue.length / 2));
        setKAuth(j.a(encryptedKeyValue, encryptedKeyValue.length / 2, encryptedKeyValue.length));
    }

    /**
     * Passes encryptedHMAC first and kAuth second, the same order in which setEncryptedKeyValue
     * assigns them.
     */
    protected byte[] getEncryptedKeyValue(){
        return j.a(getEncryptedHMAC(), getkAuth());
    }

    protected PCUser.ActivationState getActivationState() {
        return activationState;
    }

    protected void setActivationState(PCUser.ActivationState activationState) {
        this.activationState = activationState;
    }

    protected void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    protected void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    protected void setEncryptedHMAC(byte[] encryptedHMAC) {
        this.encryptedHMAC = encryptedHMAC;
    }

    /**
     * Outside old storage, updates the re-encryption tracking before storing the new bytes; with
     * old storage it only stores them.
     */
    protected void setKAuth(byte[] kAuth) {
        if(!useOldStorage()) {
            // Computed from the old kAuth before it is overwritten. It is true only when an old
            // kAuth exists, the state is already ACTIVATED and Arrays.equals finds different
            // contents, so setting the same bytes again gives false.
            this.wasAuthEncrypted = this.kAuth!=null && authEncryptedState == AuthEncryptedState.ACTIVATED && !Arrays.equals(this.kAuth,kAuth);
            // Moves to ACTIVATED on the first replacement of an existing kAuth while the user is
            // NOT_ACTIVATED. Because wasAuthEncrypted was computed first, that replacement leaves
            // it false: a user built NOT_ACTIVATED with kAuth A gets false and ACTIVATED from
            // setKAuth(B), then true from setKAuth(C).
            if(this.kAuth!=null && authEncryptedState == AuthEncryptedState.NOT_ACTIVATED && activationState == PCUser.ActivationState.NOT_ACTIVATED)
                authEncryptedState = AuthEncryptedState.ACTIVATED;
        }
        // Assigned on every path, including old storage, where neither flag is touched.
        this.kAuth = kAuth;
    }

    protected void setEncryptedPrivateKey(byte[] encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    protected void setEncryptedAutoSignPrivateKey(byte[] encryptedAutoSignPrivateKey) {
        this.encryptedAutoSignPrivateKey = encryptedAutoSignPrivateKey;
    }

    protected void setHandleHmac(long handle) {
        handleHmac = handle;
    }
    protected void setHandleAuth(long handle) {
        handleAuth = handle;
    }
    protected void setHandleEcdsa(long handle) {
        handleEcdsa = handle;
    }
    protected void setHandleAutoSign(long handle) {
        handleAutoSign = handle;
    }
    protected void setHandlePassword(long handle) {
        handlePassword = handle;
    }

    protected void setUuid(String uuid) {
        this.uuid = uuid;
    }

    protected void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    protected void setPublicAutoSignKey(byte[] publicAutoSignKey) {
        this.publicAutoSignKey = publicAutoSignKey;
    }
    protected void setExtAuthAvailableMethods(PCUser.ExtendedAuthMethods[] methods) { this.extAuthAvailableMethods = methods;}

    protected Fb.a getGib() { return gib; }
    protected void setGib(Fb.a gib) { this.gib = gib; }

    /**
     * Класс для создания разных пользователей с разными приватными полями,
     * используя один билдер с заполнением общих полей.
     */
    protected final static class Builder {
        private PCUser.PCTypeSystem type;
        private String systemId;
        private String systemName;
        private String userId;
        private Date expirationDate;
        private String codeExpirationInterval;
        private String pcInteractionUrl;
        /**
         * The option setters below build on this value, so calling keyFlags(int) after them
         * discards what they folded in, while calling it first lets them add to it.
         */
        private int keyFlags;
        private String storageId;
        private byte[] encryptedHMAC;
        private byte[] kAuth;
        private boolean wasAuthEncrypted;

        /**
         * Null until activate() is called; build() copies it as is, and a null state maps
         * authEncryptedState to ACTIVATED.
         */
        private PCUser.ActivationState activationState;

        private int keyVersion;
        private int apiVersion;
        private int storageVersion;

        private String uuid;
        private String keyName;
        /**
         * Zero means not set: the setters keep only positive values, and build() adds a map entry
         * only when the value is positive.
         */
        private int authCodeExpirationInterval;
        private int confirmCodeExpirationInterval;
        private boolean isFingerPrintSet;
        private String encrypting_algorithm;
        private String registeredPushToken;
        private String registeredMFMSecurityToken;

        private byte[] encryptedPrivateKey;
        private byte[] publicKey;

        private byte[] encryptedAutoSignPrivateKey;
        private byte[] publicAutoSignKey;

        private String checksumKeyValue;
        private String checksumPrivateKey;
        private String checksumPrivateAutoSignKey;

        private PCUser.ExtendedAuthMethods[] extAuthAvailableMethods;
        private Fb.a gib;

        Builder() {
        }

        public void extAuthAvailableMethods(PCUser.ExtendedAuthMethods[] extAuthAvailableMethods) {this.extAuthAvailableMethods = extAuthAvailableMethods;}

        protected void systemId(String systemId) {
            this.systemId = systemId;
        }

        protected void systemName(String systemName) {
            this.systemName = systemName;
        }

        protected void userId(String userId) {
            this.userId = userId;
        }

        protected void type(PCUser.PCTypeSystem type) {
            this.type = type;
        }

        /**
         * Stores the Date that Sa.b returns for the string at the moment this setter is called.
         */
        protected void expirationDate(String expirationDate) {
            this.expirationDate = Sa.b(expirationDate);
        }

        protected void codeExpirationInterval(String codeExpirationInterval) {
            this.codeExpirationInterval = codeExpirationInterval;
        }

        protected void pcInteractionUrl(String pcInteractionUrl) {
            this.pcInteractionUrl = pcInteractionUrl;
        }

        protected void keyFlags(int keyFlags) {
            this.keyFlags = keyFlags;
        }

        protected void storageId(String storageId) {
            this.storageId = storageId;
        }

        /**
         * Each option setter passes the current keyFlags into Mb and stores the result, so options
         * set one after another accumulate in the same int.
         */
        protected void withFingerPrint(boolean withFingerPrint) { keyFlags = Mb.i(keyFlags, withFingerPrint); }

        protected void denyRenewPubKey(boolean denyRenewPubKey) { keyFlags = Mb.f(keyFlags, denyRenewPubKey);}

        protected void collectEvents(boolean captureEvents) { keyFlags = Mb.c(keyFlags, captureEvents);}

        protected void collectDeviceInfo(boolean collectDeviceInfo) {keyFlags = Mb.b(keyFlags, collectDeviceInfo);}

        protected void collectSIMInfo(boolean collectSIMInfo) {keyFlags = Mb.e(keyFlags, collectSIMInfo);}

        protected void collectLocation(boolean collectLocation) {keyFlags = Mb.d(keyFlags, collectLocation);}

        protected void passwordPolicy(int passwordPolicy) {keyFlags = Mb.a(keyFlags, passwordPolicy);}

        protected void denyStoreWithOSProtection(boolean denyStoreWithOSProtection) { keyFlags = Mb.g(keyFlags, denyStoreWithOSProtection);}

        protected void scoringEnabled(boolean scoringEnabled){keyFlags = Mb.h(keyFlags, scoringEnabled);}

        protected void autosignEnabled(boolean autosignEnabled){keyFlags = Mb.a(keyFlags, autosignEnabled);}

        protected void encryptedHMAC(byte[] encryptedHMAC) {
            this.encryptedHMAC = encryptedHMAC;
        }

        /**
         * Uses the same split at length / 2 as AbstractUser.setEncryptedKeyValue, but stores both
         * parts directly, with no re-encryption tracking.
         */
        protected void encryptedKeyValue(byte[] encryptedKeyValue) {
            this.encryptedHMAC(j.a(encryptedKeyValue, 0, encryptedKeyValue.length / 2));
            this.kAuth(j.a(encryptedKeyValue, encryptedKeyValue.length / 2, encryptedKeyValue.length));
        }

        protected void kAuth(byte[] kAuth) {
            this.kAuth = kAuth;
        }

        protected void activate(PCUser.ActivationState activationState){ this.activationState = activationState; }

        protected void keyVersion(int keyVersion) {
            this.keyVersion = keyVersion;
        }
        protected void apiVersion(int apiVersion) {
            this.apiVersion = apiVersion;
        }
        protected void storageVersion(int storageVersion) {
            this.storageVersion = storageVersion;
        }

        protected void uuid(String uuid) {
            this.uuid = uuid;

        }

        protected void keyName(String keyName) {
            this.keyName = keyName;
        }

        /**
         * Non-positive values are ignored and any earlier positive value is kept: 300 followed by
         * 0 leaves 300.
         */
        protected void authCodeExpirationInterval(int authCodeExpirationInterval) {
            if (authCodeExpirationInterval > 0) {
                this.authCodeExpirationInterval = authCodeExpirationInterval;
            }
        }

        protected void confirmCodeExpirationInterval(int confirmCodeExpirationInterval) {
            if (confirmCodeExpirationInterval > 0) {
                this.confirmCodeExpirationInterval = confirmCodeExpirationInterval;
            }
        }

        public void fingerPrintSet(boolean fingerPrintSet) {
            isFingerPrintSet = fingerPrintSet;
        }

        public void encrypting_algorithm(String encrypting_algorithm) {
            this.encrypting_algorithm = encrypting_algorithm;
        }

        public void registeredPushToken(String registeredPushToken) { this.registeredPushToken = registeredPushToken;}

        public void registeredMFMSecurityToken(String registeredMFMSecurityToken) { this.registeredMFMSecurityToken = registeredMFMSecurityToken;}

        public void encryptedPrivateKey(byte[] encryptedPrivateKey) { this.encryptedPrivateKey = encryptedPrivateKey;}

        public void encryptedAutoSignPrivateKey(byte[] encryptedAutoSignPrivateKey) { this.encryptedAutoSignPrivateKey = encryptedAutoSignPrivateKey;}

        public void publicKey(byte[] publicKey) { this.publicKey = publicKey;}

        public void publicAutoSignKey(byte[] publicAutoSignKey) { this.publicAutoSignKey = publicAutoSignKey;}

        public void checksumKeyValue(String checksumKeyValue) { this.checksumKeyValue = checksumKeyValue;}

        public void checksumPrivateKey(String checksumPrivateKey) { this.checksumPrivateKey = checksumPrivateKey;}

        public void checksumPrivateAutoSignKey(String checksumPrivateAutoSignKey) { this.checksumPrivateAutoSignKey = checksumPrivateAutoSignKey;}

        public void wasAuthEncrypted(boolean wasAuthEncrypted) { this.wasAuthEncrypted = wasAuthEncrypted;}

        public void gib(Fb.a gib){this.gib = gib;}

        /**
         * Fields are assigned directly rather than through setters, so setKAuth's tracking does
         * not run while building.
         */
        protected PCUser build() {
            // Regular gives Na; any other type, including null, gives t, which then always uses
            // old storage.
            PCUser abstractUser = type == PCUser.PCTypeSystem.Regular ? new Na() : new t();
            abstractUser.systemId = systemId;
            abstractUser.systemName = systemName;
            abstractUser.userId = userId;
            abstractUser.type = type;
            abstractUser.expirationDate = expirationDate;
            abstractUser.codeExpirationInterval = codeExpirationInterval;
            abstractUser.pcInteractionUrl = pcInteractionUrl;
            abstractUser.keyFlags = keyFlags;
            abstractUser.storageId = storageId;
            abstractUser.kAuth = kAuth;
            abstractUser.encryptedHMAC = encryptedHMAC;
            abstractUser.apiVersion = apiVersion;
            abstractUser.keyVersion = keyVersion;
            abstractUser.storageVersion = storageVersion;
            abstractUser.uuid = uuid;
            abstractUser.activationState = activationState;
            // Only NOT_ACTIVATED maps to NOT_ACTIVATED. Every other state, including null, maps to
            // ACTIVATED, so for a user built as activated the next differing kAuth sets
            // wasAuthEncrypted.
            abstractUser.authEncryptedState = activationState == PCUser.ActivationState.NOT_ACTIVATED ? AuthEncryptedState.NOT_ACTIVATED : AuthEncryptedState.ACTIVATED;
            abstractUser.keyName = keyName;
            abstractUser.isFingerPrintSet = isFingerPrintSet;
            abstractUser.encryptingAlgorithm = encrypting_algorithm;
            abstractUser.registeredPushToken = registeredPushToken;
            abstractUser.registeredMFMSecurityToken = registeredMFMSecurityToken;
            abstractUser.encryptedPrivateKey = encryptedPrivateKey;
            abstractUser.encryptedAutoSignPrivateKey = encryptedAutoSignPrivateKey;
            abstractUser.publicKey = publicKey;
            abstractUser.publicAutoSignKey = publicAutoSignKey;
            abstractUser.checksumKeyValue = checksumKeyValue;
            abstractUser.checksumPrivateKey = checksumPrivateKey;
            abstractUser.checksumPrivateAutoSignKey = checksumPrivateAutoSignKey;
            abstractUser.extAuthAvailableMethods = extAuthAvailableMethods;
            abstractUser.wasAuthEncrypted = wasAuthEncrypted;
            abstractUser.gib = gib;
            // For example, auth 300 and confirm 0 give intervals with only PC_CODE_TYPE_AUTH
            // mapped to 300.
            if (authCodeExpirationInterval > 0) {
                abstractUser.intervals.put(PCUser.PCCodeType.PC_CODE_TYPE_AUTH, authCodeExpirationInterval);
            }
            if (confirmCodeExpirationInterval > 0) {
                abstractUser.intervals.put(PCUser.PCCodeType.PC_CODE_TYPE_SIGN, confirmCodeExpirationInterval);
            }
            return abstractUser;
        }
    }




}
