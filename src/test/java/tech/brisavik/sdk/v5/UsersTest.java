/*
 * Runs each user job of the SDK end to end against a ConfirmationServer that is started before
 * every test and stopped after it. In each test the server issues a user, and the test imports one
 * of that user's exported forms. It then activates, stores, unlocks, registers or deletes the user
 * through PCUsersManager and checks both the SDK's user and the server's record of it. Synchronous
 * calls return int result codes, which are checked by number. Callback calls are wrapped in await,
 * and the tests treat a null from it as success and anything else as the PCAbstractError.
 */
package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.example.ExampleUsers.await;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.Await;
import host.HostRunner;
import server.ConfirmationServer;
import server.ServerUser;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The user jobs (import, activate, password, store, list, register), from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class UsersTest {
    static final String PASSWORD = "Passw0rd!";
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own server,
     * started in start() and stopped in stop().
     */
    private final ConfirmationServer server = new ConfirmationServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void importFromQrJsonAndXmlAndRefuseAnythingElse() {
        ServerUser issued = server.issueUser("bank", "u1");
        PCUser qr = PCUsersManager.importUser(issued.qrRaw());
        assertEquals("u1", qr.getUserId());
        assertEquals("bank", qr.getSystemId());
        // The raw QR form arrives already activated, while the encrypted QR, JSON and XML forms
        // need an activation code, as the next two tests show.
        assertTrue(qr.isActivated());
        for (String value : new String[]{issued.qrEncrypted(), issued.json(), issued.xml()}) {
            PCUser user = PCUsersManager.importUser(value);
            assertEquals("u1", user.getUserId());
            // The SDK's external URL may carry one trailing slash that the server's base URL
            // lacks, so a single slash at the end is trimmed before comparing.
            assertEquals(server.getBaseUrl(), user.getPCExternalUrl().replaceAll("/$", ""));
            assertFalse(user.isActivated());
        }
        // Text that no import format accepts gives null rather than an exception, including a
        // six-line text and the empty string.
        assertNull(PCUsersManager.importUser("hello"));
        assertNull(PCUsersManager.importUser("abc\n2\n3\n4\n5\n6"));
        assertNull(PCUsersManager.importUser(""));
    }

    @Test
    public void offlineActivationTakesOnlyTheRightCode() {
        ServerUser issued = server.issueUser("bank", "u1");
        PCUser user = PCUsersManager.importUser(issued.json());
        assertFalse(user.isActivated());
        assertFalse(user.isReadyToSign());
        // A code is picked that surely differs from the issued one: 111111 when the issued code
        // happens to be 000000, and 000000 otherwise.
        String wrong = issued.getActivationCode().equals("000000") ? "111111" : "000000";
        // Offline activation checks the code on the device and reports a wrong one synchronously
        // as 12, leaving the user unactivated.
        assertEquals(12, PCUsersManager.activate(user, wrong));
        assertFalse(user.isActivated());
        assertNull(await(r -> PCUsersManager.activate(user, issued.getActivationCode(), r)));
        assertTrue(user.isActivated());
        assertTrue(user.isReadyToSign());
    }

    @Test
    public void onlineActivationIsCheckedByTheServer() {
        ServerUser issued = server.issueUser("bank", "u1", ServerUser.FLAG_ONLINE_CREDENTIALS);
        PCUser user = PCUsersManager.importUser(issued.json());
        assertTrue(user.areOnlineCredentialsRequired());
        // When online credentials are required, the synchronous overload gives 37 here, so only
        // the callback form, which reaches the server, can activate.
        assertEquals(37, PCUsersManager.activate(user, issued.getActivationCode()));
        String wrong = issued.getActivationCode().equals("000000") ? "111111" : "000000";
        PCAbstractError error = await(r -> PCUsersManager.activate(user, wrong, r));
        assertEquals(ConfirmationServer.ACTIVATION_CODE_INCORRECT, ((PCNetError) error).getServerCode());
        assertFalse(user.isActivated());
        assertNull(await(r -> PCUsersManager.activate(user, issued.getActivationCode(), r)));
        assertTrue(user.isActivated());
        // Activation is seen on both sides, by the SDK's user and by the server's record.
        assertTrue(issued.isActivated());
    }

    @Test
    public void storeListFindSubmitPasswordAndDelete() {
        PCUser user = PCUsersManager.importUser(server.issueUser("bank", "u1").qrRaw());
        assertEquals(0, PCUsersManager.store(user, "My key", PASSWORD));
        assertEquals(1, PCUsersManager.listStorage().size());
        // The user was stored as "u1" and is found by "U1", so this lookup ignores case.
        PCUser found = PCUsersManager.getById("U1");
        assertEquals("My key", found.getName());
        // After reset the user is no longer ready to sign until a password is submitted again.
        found.reset();
        assertFalse(found.isReadyToSign());
        assertEquals(0, PCUsersManager.submitPassword(found, PASSWORD));
        assertTrue(found.isReadyToSign());
        assertNotNull(await(r -> PCUsersManager.submitPassword(found, "Wrong0rd!", r)));
        assertNull(await(r -> PCUsersManager.submitPassword(found, PASSWORD, r)));
        assertTrue(PCUsersManager.delete(found));
        assertTrue(PCUsersManager.listStorage().isEmpty());
        assertNull(PCUsersManager.getById("u1"));
    }

    @Test
    public void storeRenamesAndChangesThePasswordAndRefusesWeakOrTakenOnes() {
        PCUser first = SdkSetUpTest.storedUser(server, "u1");
        PCUser second = PCUsersManager.importUser(server.issueUser("bank", "u2").qrRaw());
        // 17 refuses the weak password "12345", 3 the empty name, and 8 the name "u1" already held
        // by the first stored user.
        assertEquals(17, PCUsersManager.store(second, "u2", "12345"));
        assertEquals(3, PCUsersManager.store(second, "", PASSWORD));
        assertEquals(8, PCUsersManager.store(second, "u1", PASSWORD));
        // A null name or password leaves that part as it was. The rename keeps the password, and
        // the password change keeps the name "Renamed".
        assertEquals(0, PCUsersManager.store(first, "Renamed", null));
        assertEquals(0, PCUsersManager.store(first, null, "N3wPassw0rd"));
        PCUser found = PCUsersManager.getById("u1");
        assertEquals("Renamed", found.getName());
        // After the change the old password gives 5 and the new one 0.
        assertEquals(5, PCUsersManager.submitPassword(found, PASSWORD));
        assertEquals(0, PCUsersManager.submitPassword(found, "N3wPassw0rd"));
    }

    @Test
    public void onlineStoreSetsTheServersCredentialsAndSubmitPasswordChecksThem() {
        ServerUser issued = server.issueUser("bank", "u1", ServerUser.FLAG_ONLINE_CREDENTIALS);
        PCUser user = PCUsersManager.importUser(issued.json());
        assertNull(await(r -> PCUsersManager.activate(user, issued.getActivationCode(), r)));
        assertNull(await(r -> PCUsersManager.store(user, "Online", PASSWORD, r)));
        // Storing an online-credentials user also sets the password in the server's record, and
        // later password checks go to the server.
        assertTrue(server.user("bank", "u1").isPasswordSet());
        PCUser found = PCUsersManager.getById("u1");
        assertNull(await(r -> PCUsersManager.submitPassword(found, PASSWORD, r)));
        assertTrue(found.isReadyToSign());
        PCAbstractError error = await(r -> PCUsersManager.submitPassword(found, "Wrong0rd!", r));
        assertEquals(ConfirmationServer.PASSWORD_INCORRECT, ((PCNetError) error).getServerCode());
    }

    @Test
    public void registerBindsThePublicKeyAndPushAddress() {
        ServerUser held = server.issueUser("bank", "u1", ServerUser.FLAG_EVENTS);
        PCUser user = PCUsersManager.importUser(held.qrRaw());
        assertEquals(0, PCUsersManager.store(user, "u1", PASSWORD));
        assertNull(await(r -> PCUsersManager.register(user, "token-1", PCPushServiceType.Firebase, r)));
        // Registration hands the user's public key to the server, which keeps the same encoded
        // bytes.
        assertArrayEquals(user.getPublicKey(), held.getPublicKey().getEncoded());
        assertEquals("token-1", held.getPushAddress().get("device_push_id"));
        assertEquals("token-1", user.getRegisteredPushToken());
        // later signed requests: a new push address, and the event of a correct password
        assertNull(await(r -> PCUsersManager.register(user, "token-2", PCPushServiceType.HMS, r)));
        // The HMS push type reaches the server as device type "Huawei", and the second register
        // leaves the bound public key unchanged.
        assertEquals("Huawei", held.getPushAddress().get("device_type"));
        assertArrayEquals(user.getPublicKey(), held.getPublicKey().getEncoded());
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        // The password_correct event is checked by waiting on server.events() with Await.until,
        // not by looking once.
        Await.until(() -> server.events().stream().anyMatch(e -> e.type.equals("password_correct")));
    }

    @Test
    public void requestsGoThroughWhereTheLocaleWritesOtherDigits() {
        Locale locale = Locale.getDefault();
        // The "fa" locale writes digits with other characters, so this checks that a register
        // request still goes through while it is the default.
        Locale.setDefault(new Locale("fa"));
        try {
            PCUser user = SdkSetUpTest.storedUser(server, "u1");
            assertNull(await(r -> PCUsersManager.register(user, "token-1", PCPushServiceType.Firebase, r)));
            assertArrayEquals(user.getPublicKey(), server.user("bank", "u1").getPublicKey().getEncoded());
        } finally {
            // The default locale is restored in finally, so a failed assertion cannot leave "fa"
            // in place for later tests.
            Locale.setDefault(locale);
        }
    }
}
