/*
 * Tests GOST users of the SDK against a local ConfirmationServer at API version 6 or 7. Each test
 * starts its own server through start(apiVersion), and @After stops it. The helpers activated and
 * registered chain import, activation, storage under PASSWORD and registration, asserting success
 * at each step, and the other tests build on them. askedForLicences scans every request the server
 * has logged, and the API 7 tests use it to tell whether the SDK fetched licences.
 */
package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.example.ExampleUsers.await;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.HostRunner;
import server.ConfirmationServer;
import server.GostRoutes;
import server.ServerUser;
import server.TransactionRoutes.Tx;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** GOST users (type 1, key version 6) through GostCryptoHelper and the JCSP stand-in, from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class GostTest {
    /**
     * This is the password that registered stores users under; the re-protection test checks it
     * against the new one.
     */
    static final String PASSWORD = "Passw0rd!";
    private ConfirmationServer server;

    /** Each test is a new app process: the GOST helper, which reads the stored licences and the key directory once, starts anew. */
    @Before
    public void newProcess() throws Exception {
        // The field is private, hence setAccessible; set(null, null) writes a static field, and
        // the first null is the receiver, which is ignored.
        Field instance = GostCryptoHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * activate returns 0 on success; elsewhere in this class a wrong code gives 12.
     */
    static PCUser activated(ServerUser issued) {
        PCUser user = PCUsersManager.importUser(GostRoutes.json(issued));
        assertEquals(0, PCUsersManager.activate(user, issued.getActivationCode()));
        return user;
    }

    /**
     * The user id doubles as the storage name. register hands its callback null on success, which
     * await returns, so assertNull means no error arrived.
     */
    static PCUser registered(ConfirmationServer server, String userId) {
        PCUser user = activated(GostRoutes.issueUser(server, "bank", userId));
        assertEquals(0, PCUsersManager.store(user, userId, PASSWORD));
        assertNull(await(r -> PCUsersManager.register(user, "push-" + userId, PCPushServiceType.Firebase, r)));
        return user;
    }

    private void start(int apiVersion) throws Exception {
        server = new ConfirmationServer(apiVersion);
        server.start();
    }

    private boolean askedForLicences() {
        // Matches any logged path ending in "/get_licenses", over every request since the server
        // started.
        return server.requests().stream().anyMatch(r -> r.path.endsWith("/get_licenses"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void importAndActivateAGostUser() throws Exception {
        start(6);
        ServerUser issued = GostRoutes.issueUser(server, "bank", "g1");
        PCUser user = PCUsersManager.importUser(GostRoutes.json(issued));
        assertEquals(PCUser.PCUSER_TYPE_GOST, user.type);
        assertTrue(user.getCryptoHelper() instanceof GostCryptoHelper);
        assertFalse(user.isActivated());
        // This picks a code that surely differs from the issued one: if the issued code is
        // "000000" it uses "111111", otherwise "000000".
        String wrong = issued.getActivationCode().equals("000000") ? "111111" : "000000";
        // A wrong code gives 12 and leaves the user unactivated.
        assertEquals(12, PCUsersManager.activate(user, wrong));
        assertFalse(user.isActivated());
        assertEquals(0, PCUsersManager.activate(user, issued.getActivationCode()));
        assertTrue(user.isActivated());
        assertTrue(user.isReadyToSign());
    }

    @Test
    public void registerGivesTheServerTheGostPublicKey() throws Exception {
        start(6);
        PCUser user = registered(server, "g1");
        assertEquals("ECGOST3410-2012", server.user("bank", "g1").getPublicKey().getAlgorithm());
        // The bytes the SDK reports as its public key must equal the encoded form of the key the
        // server stored.
        assertArrayEquals(user.getPublicKey(), server.user("bank", "g1").getPublicKey().getEncoded());
    }

    @Test
    public void storeUnderANewPasswordReprotectsTheKeyContainer() throws Exception {
        start(6);
        PCUser user = registered(server, "g1");
        // The user is stored again with a null name and a new password. The key must still sign
        // afterwards, and the old password must give 5 while the new one gives 0.
        assertEquals(0, PCUsersManager.store(user, null, "N3wPassw0rd"));
        Tx tx = server.transactions.addTransaction(server.user("bank", "g1"), "t1", "Pay 10 EUR", null, null);
        assertEquals("ok", TransactionsTest.sign(user, TransactionsTest.fetch(user, "t1"), null));
        assertEquals("confirmed", tx.status());
        // The user is looked up again from storage, so the password check runs against what store
        // wrote.
        PCUser found = PCUsersManager.getById("g1");
        assertEquals(5, PCUsersManager.submitPassword(found, PASSWORD));
        assertEquals(0, PCUsersManager.submitPassword(found, "N3wPassw0rd"));
    }

    @Test
    public void confirmAndDeclineOnlineAreCheckedWithGostCodesAndTheRegisteredKey() throws Exception {
        start(6);
        PCUser user = registered(server, "g1");
        // t1 carries extra text and binary data while t2 has neither, so both shapes pass through
        // GOST signing.
        Tx t1 = server.transactions.addTransaction(server.user("bank", "g1"), "t1", "Pay 100 EUR", "Shop", new byte[] {1, 2});
        Tx t2 = server.transactions.addTransaction(server.user("bank", "g1"), "t2", "Pay 200 EUR", null, null);
        assertEquals("ok", TransactionsTest.sign(user, TransactionsTest.fetch(user, "t1"), null));
        assertEquals("ok", TransactionsTest.decline(user, TransactionsTest.fetch(user, "t2")));
        assertEquals("confirmed", t1.status());
        assertEquals("declined", t2.status());
    }

    @Test
    public void offlineCodesAreGostCodesTheServerAccepts() throws Exception {
        start(6);
        PCUser user = registered(server, "g1");
        Tx tx = server.transactions.addTransaction(server.user("bank", "g1"), "t1", "Pay 100 EUR", null, null);
        // The value starts with 203, which analyzeQRValue reads as a transaction, followed by
        // newline-separated fields that include the system, user and transaction ids the server
        // created, and the text.
        PCTransaction t = PCTransactionsManager.importTransaction("203\nbank\ng1\nt1\n1\n6\nPay 100 EUR");
        PCConfirmation c = PCTransactionsManager.signOffline(user, t);
        assertTrue(server.transactions.acceptsOfflineCode(tx, c.getConfirmCode(), false));
        // Both the full and the short confirm code must pass when checked as a confirmation
        // (decline flag false).
        assertTrue(server.transactions.acceptsOfflineCode(tx, c.getShortConfirmCode(), false));
        PCDeclination d = PCTransactionsManager.declineOffline(user, t);
        assertTrue(server.transactions.acceptsOfflineCode(tx, d.getShortDeclineCode(), true));
        // The short decline code passes only as a decline; checked as a confirmation it fails.
        assertFalse(server.transactions.acceptsOfflineCode(tx, d.getShortDeclineCode(), false));
    }

    @Test
    public void atApi7TheTrialLicenceLetsAGostUserThrough() throws Exception {
        start(7);
        registered(server, "g1");
        assertNotNull(server.user("bank", "g1").getPublicKey());
        // At API 7 the trial licence is enough on its own: registration succeeds with no
        // get_licenses request.
        assertFalse(askedForLicences());
    }

    @Test
    public void atApi7WithAnExpiredLicenceAGostUserIsRefusedAndOthersGoThrough() throws Exception {
        start(7);
        PCLicense expired = PCLicense.createTrialLicense();
        // validUntil is in seconds, so currentTimeMillis / 1000 - 3600 puts the expiry one hour in
        // the past.
        expired.validUntil = System.currentTimeMillis() / 1000 - 3600;
        // The expired licence is saved before the user is made, so it is the licence the SDK finds
        // when registering.
        assertTrue(PCSDK.getInstance().storageManager.saveLicenses(Collections.singletonList(expired)));
        PCUser gost = activated(GostRoutes.issueUser(server, "bank", "g1"));
        assertEquals(0, PCUsersManager.store(gost, "g1", PASSWORD));
        PCAbstractError error = await(r -> PCUsersManager.register(gost, "push-g1", PCPushServiceType.Firebase, r));
        // With the expired licence, the GOST registration fails with type 14, no key reaches the
        // server, and the SDK asks for licences.
        assertEquals(14, error.getType());
        assertNull(server.user("bank", "g1").getPublicKey());
        assertTrue(askedForLicences());
        // A non-GOST user issued by the plain issueUser route registers with no error under the
        // same expired licence.
        PCUser western = PCUsersManager.importUser(server.issueUser("bank", "w1").qrRaw());
        assertEquals(0, PCUsersManager.store(western, "w1", PASSWORD));
        assertNull(await(r -> PCUsersManager.register(western, "push-w1", PCPushServiceType.Firebase, r)));
    }
}
