package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

import host.Await;
import host.HostRunner;
import server.ConfirmationServer;
import server.Crypto;
import server.ServerUser;
import server.TransactionRoutes;
import server.UserKeyRoutes;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCMigrationCallback;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCUserBackupCallback;

/** Renew, extended-auth templates, certificate, scoring, migrate, backup and restore, from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class UserKeysTest {
    static final String PASSWORD = "Passw0rd!";
    private ConfirmationServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfirmationServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the one outcome a callback reports: a result, "ok", or an error. */
    static Object await(AtomicReference<Object> outcome) {
        Await.until(() -> outcome.get() != null);
        return outcome.get();
    }

    static PCNetCallback net(AtomicReference<Object> outcome) {
        return new PCNetCallback() {
            @Override public void success() { outcome.set("ok"); }
            @Override public void error(PCNetError error) { outcome.set(error); }
        };
    }

    /** A stored user whose public key the server holds (job 21's register). */
    static PCUser registeredUser(ConfirmationServer server, String userId, int flags) {
        PCUser user = PCUsersManager.importUser(server.issueUser("bank", userId, flags).qrRaw());
        assertEquals(0, PCUsersManager.store(user, userId, PASSWORD));
        AtomicReference<Object> done = new AtomicReference<>();
        PCUsersManager.register(user, null, net(done));
        assertEquals("ok", await(done));
        return user;
    }

    /** A signed request (scoring settings): the settings, or the error. */
    static Object scoring(PCUser user) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUsersManager.getScoringSettings(user, new PCGetScoringSettingsCallback() {
            @Override public void success(ScoringSettings result) { outcome.set(result); }
            @Override public void error(PCError e, PCNetError n) { outcome.set(e != null ? e : n); }
        });
        return await(outcome);
    }

    static Object renew(PCUser user) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUsersManager.renew(user, new PCRenewCallback() {
            @Override public void success(PCUser renewed) { outcome.set(renewed); }
            @Override public void error(PCAbstractError error) { outcome.set(error); }
        });
        return await(outcome);
    }

    @Test
    public void renewReplacesTheUserAndTheServerTakesOnlyTheNewKeys() {
        PCUser user = registeredUser(server, "u1", 0);
        ServerUser onServer = server.user("bank", "u1");
        String oldKey = onServer.getPublicKeyHex();
        PCUser oldCopy = PCUsersManager.getById("u1");
        PCUsersManager.freeAllKeysHandles();
        assertEquals(13, ((PCError) renew(user)).getType());

        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        PCUser renewed = (PCUser) renew(user);
        assertEquals(1, PCUsersManager.listStorage().size());
        PCUser stored = PCUsersManager.getById("u1");
        assertEquals(0, PCUsersManager.submitPassword(stored, PASSWORD));
        assertEquals(Crypto.hex(renewed.getPublicKey()), onServer.getPublicKeyHex());
        assertEquals(Crypto.hex(stored.getPublicKey()), onServer.getPublicKeyHex());
        assertNotEquals(oldKey, onServer.getPublicKeyHex());
        assertEquals(ConfirmationServer.HTTP_AUTH_CODE_INVALID, ((PCNetError) scoring(oldCopy)).getServerCode());
        // the next renew is signed with the new key pair and authenticated with the new symmetric keys
        String renewedKey = onServer.getPublicKeyHex();
        assertTrue(renew(stored) instanceof PCUser);
        assertNotEquals(renewedKey, onServer.getPublicKeyHex());
    }

    static Object registerTemplate(PCUser user, PCExtendedAuth auth) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUsersManager.registerExtAuthTemplate(user, auth, net(outcome));
        return await(outcome);
    }

    static Object restore(String backupJson, String password) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUserRestore.restoreBackup(PCUserBackupData.fromJson(backupJson), password, new PCRestoreCallback() {
            @Override public void success(PCUser user) { outcome.set(user); }
            @Override public void error(PCError e, PCNetError n) { outcome.set(e != null ? e : n); }
        });
        return await(outcome);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void extAuthTemplatesAreKeptAndCheckedWhenUsed() throws Exception {
        PCUser user = registeredUser(server, "u1", 0x800);
        ServerUser onServer = server.user("bank", "u1");
        UserKeyRoutes.allowExtAuth(onServer, "oz_biometry");
        PCExtendedAuth noCodeword = PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD);
        assertEquals(PCNetError.PCIS_ERROR_GENERAL, ((PCNetError) registerTemplate(user, noCodeword)).getType());
        assertEquals("ok", registerTemplate(user, PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue river")));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        assertEquals("ok", registerTemplate(user, PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_OZ_BIOMETRY, photo.toByteArray())));

        Map<String, String> templates = onServer.getTemplates();
        assertEquals(Crypto.hex(Crypto.sha256(Crypto.utf8("blue river"))), templates.get("codeword"));
        assertEquals(1024, ImageIO.read(new ByteArrayInputStream(Crypto.fromB64(templates.get("oz_biometry")))).getWidth());
        // a confirmation with the photo is checked against the photo template
        TransactionRoutes.Tx tx = server.transactions.addTransaction(onServer, "t1", "Pay 5000 EUR", null, null);
        tx.extendedCheck = true;
        PCExtendedAuth samePhoto = PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_OZ_BIOMETRY, photo.toByteArray());
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        assertEquals("ok", TransactionsTest.sign(user, TransactionsTest.fetch(user, "t1"), samePhoto));
        assertEquals("confirmed", tx.status());
        // a restore authorised by the registered codeword, from backup data that holds it under a password
        byte[][] sealed = Crypto.v6Blob(Crypto.kek(Crypto.utf8("Backup#1"), "u1"), Crypto.utf8("blue river"));
        String backup = new JSONObject().put("user_id", "u1").put("system_id", "bank").put("user_name", "u1")
                .put("external_url", user.getPCExternalUrl()).put("encoded_codeword", Crypto.b64(sealed[0]))
                .put("iv", Crypto.b64(sealed[1])).put("creation_time", 0).put("device_name", "d").put("key_version", 6).toString();
        assertEquals("u1", ((PCUser) restore(backup, "Backup#1")).getUserId());
        sealed = Crypto.v6Blob(Crypto.kek(Crypto.utf8("Backup#1"), "u1"), Crypto.utf8("red river"));
        backup = new JSONObject(backup).put("encoded_codeword", Crypto.b64(sealed[0])).put("iv", Crypto.b64(sealed[1])).toString();
        assertEquals(ConfirmationServer.EXT_AUTH_FAILED, ((PCNetError) restore(backup, "Backup#1")).getServerCode());
    }

    static Object certificateInfo(PCUser user) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUsersManager.getCertificateInfo(user, new PCGetCertificateInfoCallback() {
            @Override public void success(PCCertificateInfo info) { outcome.set(info); }
            @Override public void error(PCNetError error) { outcome.set(error); }
        });
        return await(outcome);
    }

    static X509Certificate selfSigned(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=u1");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    static KeyPair ecPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    @Test
    public void certificateInfoCarriesWhatTheServerHolds() throws Exception {
        PCUser user = SdkSetUpTest.storedUser(server, "u1");
        assertEquals(ConfirmationServer.NO_CERT_REQUEST, ((PCNetError) certificateInfo(user)).getServerCode());
        X509Certificate certificate = selfSigned(ecPair());
        byte[] request = Crypto.random(40);
        server.user("bank", "u1").setCertificateStatus("CERT_ISSUED", Crypto.b64(request), Crypto.b64(certificate.getEncoded()));
        PCCertificateInfo info = (PCCertificateInfo) certificateInfo(user);
        assertEquals(PCCertificateInfo.Status.CERT_ISSUED, info.getStatus());
        assertArrayEquals(request, info.getCertRequest());
        assertEquals(certificate, info.getCertificate());
    }

    @Test
    public void scoringSettingsCarryTheServersValues() {
        PCUser user = SdkSetUpTest.storedUser(server, "u1");
        server.user("bank", "u1").setScoringSettings("{\"gib_sb\":{\"customer_id\":\"c-1\",\"target_url\":\"https://t.example\","
                + "\"log_url\":\"https://l.example\",\"enableCapability\":[\"Location\"],\"setAttribute\":[{\"key\":\"k\",\"value\":\"v\"}]}}");
        ScoringSettings settings = (ScoringSettings) scoring(user);
        assertEquals("c-1", settings.getCustomerId());
        assertEquals("https://t.example", settings.getTargetUrl());
        assertEquals("https://l.example", settings.getLogUrl());
        assertEquals(Collections.singletonList("Location"), settings.getCapabilities());
        assertEquals(Collections.singletonMap("k", "v"), settings.getAttributes());
        assertEquals(11, ((PCError) scoring(null)).getType());
    }

    /** The private key sealed under the password, as the previous generation kept it before its hardware key. */
    static byte[] sealed(KeyPair pair, String userId, String password) {
        return Crypto.legacyBlob(Crypto.kek(Crypto.utf8(password), userId), CryptoHelper.padData(pair.getPrivate().getEncoded(), 32));
    }

    /** The previous generation's record: its key list in its prefs file, the private key under its hardware key. */
    static void writeLegacyRecord(String userId, KeyPair pair, String password) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("PayControlHWKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false).setKeySize(256).build());
        SecretKey hardwareKey = generator.generateKey();
        byte[] sealed = sealed(pair, userId, password);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, hardwareKey);
        JSONObject key = new JSONObject().put("user_id", userId).put("private_key", Crypto.hex(cipher.doFinal(sealed)))
                .put("public_key", Crypto.hex(pair.getPublic().getEncoded()))
                .put("key_checksum_private_key", Crypto.b64(Crypto.sha256(sealed)));
        RuntimeEnvironment.getApplication().getSharedPreferences("com.safetech.paycontrol.sdk", Context.MODE_PRIVATE).edit()
                .putString("PayControlKeysList", new JSONArray().put(key).toString()).commit();
    }

    static Object migrate(String source, String password, X509Certificate certificate) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUsersManager.migrate(source, "u1", password, certificate, new PCMigrationCallback() {
            @Override public void success(PCUser user) { outcome.set(user); }
            @Override public void error(PCError error) { outcome.set(error); }
        });
        return await(outcome);
    }

    @Test
    public void migrateTakesThePreviousGenerationsKeyPair() throws Exception {
        // each unpadding drops trailing 0x0B bytes and rounds odd lengths up, so take a key both leave whole
        KeyPair pair;
        byte[] key, sealed;
        do {
            pair = ecPair();
            key = pair.getPrivate().getEncoded();
            sealed = sealed(pair, "u1", PASSWORD);
        } while (key.length % 2 == 1 || key[key.length - 1] == 0x0B || sealed[sealed.length - 1] == 0x0B);
        writeLegacyRecord("u1", pair, PASSWORD);
        String source = server.issueUser("bank", "u1").qrRaw();
        X509Certificate certificate = selfSigned(pair);
        assertEquals(5, ((PCError) migrate(source, "Wrong-pass1", certificate)).getType());
        PCUser user = (PCUser) migrate(source, PASSWORD, certificate);
        assertArrayEquals(pair.getPublic().getEncoded(), user.getPublicKey());
        assertArrayEquals(pair.getPublic().getEncoded(), PCUsersManager.getById("u1").getPublicKey());
        assertEquals(0, PCUsersManager.submitPassword(PCUsersManager.getById("u1"), PASSWORD));
    }

    @Test
    public void backupRestoresTheUserOnAFreshStorageAndItSignsAgain() {
        PCUser user = PCUsersManager.importUser(server.issueUser("bank", "u1", 0x800).jsonRaw());
        assertEquals(0, PCUsersManager.store(user, "u1", PASSWORD));
        AtomicReference<Object> outcome = new AtomicReference<>();
        PCUserRestore.createBackupData(user, "Backup#1", new PCUserBackupCallback() {
            @Override public void success(PCUserBackupData backup) { outcome.set(backup); }
            @Override public void error(PCError e, PCNetError n) { outcome.set(e != null ? e : n); }
        });
        String backup = ((PCUserBackupData) await(outcome)).toJson();
        PCSDK.removeAllUsers();
        PCSDK.init(RuntimeEnvironment.getApplication());
        assertTrue(PCUsersManager.listStorage().isEmpty());

        assertFalse(restore(backup, "Backup#2") instanceof PCUser);
        PCUser restored = (PCUser) restore(backup, "Backup#1");
        assertEquals(0, PCUsersManager.store(restored, "u1", PASSWORD));
        assertTrue(scoring(restored) instanceof ScoringSettings);
    }
}
