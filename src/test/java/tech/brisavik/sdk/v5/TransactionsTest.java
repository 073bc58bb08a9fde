package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.sdk.v5.UserKeysTest.PASSWORD;
import static tech.brisavik.sdk.v5.UserKeysTest.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.HostRunner;
import server.ConfirmationServer;
import server.TransactionRoutes;
import server.TransactionRoutes.Tx;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCSetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

/** The transaction jobs (list, get, binary data, sign, decline, batches, offline codes, import), from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class TransactionsTest {
    ConfirmationServer server;
    TransactionRoutes txs;

    @Before
    public void startServer() throws Exception {
        server = new ConfirmationServer();
        server.start();
        txs = server.transactions;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user issued by the server, imported, stored, unlocked and registered (the server holds its public key). */
    static PCUser user(ConfirmationServer server, String userId, int flags) {
        PCUser user = UserKeysTest.registeredUser(server, userId, flags);
        assertEquals(0, PCUsersManager.submitPassword(user, PASSWORD));
        return user;
    }

    static Object list(PCUser user) {
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.getTransactionList(user, new PCListTransactionsCallback() {
            @Override public void success(String[] ids) { out.set(Arrays.asList(ids)); }
            @Override public void error(PCNetError e) { out.set(e); }
        });
        return await(out);
    }

    static Object get(PCUser user, String id) {
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.getTransaction(user, id, new PCGetTransactionCallback() {
            @Override public void success(PCTransaction t) { out.set(t); }
            @Override public void error(PCNetError e) { out.set(e); }
        });
        return await(out);
    }

    static PCTransaction fetch(PCUser user, String id) {
        PCTransaction t = (PCTransaction) get(user, id);
        if (!t.hasBinaryData()) return t;
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.getTransactionBinaryData(user, t, new PCGetTransactionBinaryDataCallback() {
            @Override public void success(PCTransaction tx) { out.set(tx); }
            @Override public void error(PCError e, PCNetError n) { out.set(e != null ? e : n); }
        });
        return (PCTransaction) await(out);
    }

    /** "ok" or the error the sign callback reports. */
    static Object sign(PCUser user, PCTransaction t, PCExtendedAuth ext) {
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.sign(user, t, ext, new PCSignCallback() {
            @Override public void success() { out.set("ok"); }
            @Override public void error(PCError e, PCNetError n, PCConfirmation c) { out.set(e != null ? e : n); }
        });
        return await(out);
    }

    static Object decline(PCUser user, PCTransaction t) {
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.decline(user, t, new PCDeclineCallback() {
            @Override public void success() { out.set("ok"); }
            @Override public void error(PCError e, PCNetError n, PCDeclination d) { out.set(e != null ? e : n); }
        });
        return await(out);
    }

    @Test
    public void getTransactionListGivesTheUsersPendingTransactions() {
        PCUser user = user(server, "u1", 0);
        txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 10 EUR", null, null);
        txs.addTransaction(server.user("bank", "u1"), "t2", "Pay 20 EUR", null, null).autosign = true;
        assertEquals(List.of("t1"), list(user));
    }

    @Test
    public void getTransactionAndItsBinaryData() throws Exception {
        PCUser user = user(server, "u1", 0);
        txs.addTransaction(server.user("bank", "u1"), "t1", "Sign the contract", "Contract", new byte[] {1, 2, 3});
        PCTransaction t = fetch(user, "t1");
        assertEquals("Sign the contract", t.getTransactionText());
        assertEquals("Contract", t.getSnippet());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(t.storedBinaryData.toPath()));
        assertEquals(TransactionRoutes.TRANSACTION_IS_NULL, ((PCNetError) get(user, "nope")).getServerCode());
    }

    @Test
    public void setTransactionBinaryDataStoresTheAppsBytes() throws Exception {
        PCTransaction t = PCTransactionsManager.importTransaction("{\"transaction_id\":\"t9\",\"user_id\":\"u1\",\"system_id\":\"bank\",\"text\":\"x\"}");
        AtomicReference<Object> out = new AtomicReference<>();
        PCTransactionsManager.setTransactionBinaryData(t, new ByteArrayInputStream(new byte[] {7, 8}), new PCSetTransactionBinaryDataCallback() {
            @Override public void success() { out.set("ok"); }
            @Override public void error(PCError e) { out.set(e); }
        });
        assertEquals("ok", await(out));
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(t.storedBinaryData.toPath()));
    }

    @Test
    public void signIsAcceptedByTheServerAndASecondConfirmGivesAlreadyConfirmed() {
        PCUser user = user(server, "u1", 0);
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 100 EUR", "Shop", null);
        PCTransaction t = fetch(user, "t1");
        assertEquals("ok", sign(user, t, null));
        assertEquals("confirmed", tx.status());
        assertEquals(15, ((PCNetError) sign(user, t, null)).getType());
        assertEquals(15, ((PCNetError) get(user, "t1")).getType());
    }

    @Test
    public void signWithExtendedAuthSendsTheRegisteredCodeword() {
        PCUser user = user(server, "u1", 0);
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 5000 EUR", null, null);
        tx.extendedCheck = true;
        AtomicReference<Object> done = new AtomicReference<>();
        PCUsersManager.registerExtAuthTemplate(user, PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue sky"), UserKeysTest.net(done));
        assertEquals("ok", await(done));
        PCTransaction t = fetch(user, "t1");
        assertTrue(t.isExtendedCheck());
        assertEquals(ConfirmationServer.EXT_AUTH_FAILED,
                ((PCNetError) sign(user, t, PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "red sky"))).getServerCode());
        assertEquals("ok", sign(user, t, PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue sky")));
        assertEquals("confirmed", tx.status());
    }

    @Test
    public void declineIsAcceptedAndADeclinedTransactionCannotBeConfirmed() {
        PCUser user = user(server, "u1", 0);
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 100 EUR", null, null);
        PCTransaction t = fetch(user, "t1");
        assertEquals("ok", decline(user, t));
        assertEquals("declined", tx.status());
        assertEquals(16, ((PCNetError) sign(user, t, null)).getType());
        assertEquals(16, ((PCNetError) decline(user, t)).getType());
    }

    @Test
    public void batchSignAndDeclineWithTheRegularKeysProcessor() {
        PCUser user = user(server, "u1", 0);
        List<PCTransaction> toSign = new ArrayList<>(), toDecline = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            txs.addTransaction(server.user("bank", "u1"), "t" + i, "Pay " + i, null, i % 2 == 0 ? new byte[] {(byte) i} : null);
            (i <= 2 ? toSign : toDecline).add(fetch(user, "t" + i));
        }
        long workersBefore = workerThreads();
        List<Object> results = new ArrayList<>();
        PCTransactionsManager.sign(user, toSign, PCRegularKeysProcessor.getInstance(), new PCMultipleConfirmationCallback() {
            @Override public void onNextResult(PCConfirmationResult r) { results.add(r.getError() == null ? "ok" : r.getError()); }
            @Override public void error(PCAbstractError e) { results.add(e); }
        });
        PCTransactionsManager.decline(user, toDecline, PCRegularKeysProcessor.getInstance(), new PCMultipleDeclinationCallback() {
            @Override public void onNextResult(PCDeclinationResult r) { results.add(r.getError() == null ? "ok" : r.getError()); }
            @Override public void error(PCAbstractError e) { results.add(e); }
        });
        host.Await.until(() -> results.size() == 4);
        assertEquals(List.of("ok", "ok", "ok", "ok"), results);
        assertEquals("confirmed", txs.transaction("t2").status());
        assertEquals("declined", txs.transaction("t3").status());
        // the processor's worker threads end once their work is done
        host.Await.until(() -> workerThreads() <= workersBefore);
    }

    private static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void offlineCodesAreTheOnesTheServerAccepts() {
        PCUser user = user(server, "u1", 0);
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 100 EUR", null, null);
        PCTransaction t = PCTransactionsManager.importTransaction("203\nbank\nu1\nt1\n1\n6\nPay 100 EUR");
        PCConfirmation c = PCTransactionsManager.signOffline(user, t);
        assertEquals(6, c.getShortConfirmCode().length());
        assertTrue(txs.acceptsOfflineCode(tx, c.getConfirmCode(), false));
        assertTrue(txs.acceptsOfflineCode(tx, c.getShortConfirmCode(), false));
        assertFalse(txs.acceptsOfflineCode(tx, c.getShortConfirmCode(), true));
        PCDeclination d = PCTransactionsManager.declineOffline(user, t);
        assertTrue(txs.acceptsOfflineCode(tx, d.getShortDeclineCode(), true));
        assertEquals("not authorized", d.getDeclineReason());
    }

    @Test
    public void importTransactionReadsQrTextAndJson() {
        PCTransaction qr = PCTransactionsManager.importTransaction("203\nbank\nu1\nt1\n1\n8\nPay 100 EUR\nto Shop");
        assertEquals("t1", qr.getTransactionId());
        assertEquals("Pay 100 EUR\nto Shop", qr.getTransactionText());
        assertEquals(8, qr.getConfirmationCodeLength());
        PCTransaction json = PCTransactionsManager.importTransaction(
                "{\"transaction_id\":\"t2\",\"user_id\":\"u1\",\"system_id\":\"bank\",\"text\":\"Pay 5\",\"snippet_text\":\"Shop\",\"confirm_type\":\"PUSH\"}");
        assertEquals("t2", json.getTransactionId());
        assertEquals("Shop", json.getSnippet());
        assertNull(PCTransactionsManager.importTransaction("12\nnot a transaction"));
    }
}
