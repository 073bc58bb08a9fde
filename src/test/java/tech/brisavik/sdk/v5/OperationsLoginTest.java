/*
 * Tests operations, login, auto-sign and task cancelling against a fresh ConfirmationServer per
 * test, with txs as a shortcut to its transaction routes. Every callback-based SDK call is wrapped
 * the same way: the callback writes the success value, "ok", or the error into an AtomicReference,
 * and UserKeysTest.await waits for it and returns it. TransactionsTest.user builds a ready user on
 * the server. The static helpers operation, general, importLogin, requestLogin and autoSigner are
 * shared by the tests below.
 */
package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.sdk.v5.TransactionsTest.user;
import static tech.brisavik.sdk.v5.UserKeysTest.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import host.HostRunner;
import server.ConfirmationServer;
import server.ServerUser;
import server.TransactionRoutes;
import server.TransactionRoutes.Tx;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;

/** Operations, login, auto-sign and task cancelling, from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class OperationsLoginTest {
    ConfirmationServer server;
    TransactionRoutes txs;

    @Before
    public void startServer() throws Exception {
        server = new ConfirmationServer();
        server.start();
        // Kept in a field only to shorten the many calls on server.transactions.
        txs = server.transactions;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static PCOperation operation(PCUser user, String id) {
        AtomicReference<Object> out = new AtomicReference<>();
        PCOperationsManager.getOperation(user, id, new PCGetOperationCallback() {
            @Override public void success(PCOperation o) { out.set(o); }
            @Override public void error(PCNetError e) { out.set(e); }
        });
        // The cast makes an error result fail as a ClassCastException rather than be returned.
        return (PCOperation) await(out);
    }

    static PCGeneralCallback general(AtomicReference<Object> out) {
        return new PCGeneralCallback() {
            // The callback writes "ok" on success; on error it stores the PCError when one is
            // given, otherwise the PCNetError.
            @Override public void success() { out.set("ok"); }
            @Override public void error(PCError e, PCNetError n) { out.set(e != null ? e : n); }
        };
    }

    @Test
    public void operationsAreListedFetchedAndProcessed() {
        PCUser user = user(server, "u1", 0);
        ServerUser su = server.user("bank", "u1");
        // Operation op1 groups three transactions, and only t1 has extra text.
        txs.addOperation("op1", txs.addTransaction(su, "t1", "Pay 1", "A", null),
                txs.addTransaction(su, "t2", "Pay 2", null, null), txs.addTransaction(su, "t3", "Pay 3", null, null));
        AtomicReference<Object> ids = new AtomicReference<>();
        PCOperationsManager.getOperationList(user, new PCListOperationsCallback() {
            @Override public void success(String[] list) { ids.set(Arrays.asList(list)); }
            @Override public void error(PCNetError e) { ids.set(e); }
        });
        assertEquals(List.of("op1"), await(ids));
        PCOperation op = operation(user, "op1");
        assertEquals(3, op.getTransactions().size());
        List<PCTransaction> all = op.getTransactions();
        AtomicReference<Object> out = new AtomicReference<>();
        // The first two transactions are confirmed and the third declined, so the expected result
        // is "2/1 true": two confirmation results, one declination result, and none carrying an
        // error.
        PCOperationsManager.processOperation(user, op, all.subList(0, 2), all.subList(2, 3), new PCProcessOperationCallback() {
            @Override public void result(PCOperation o, List<PCConfirmationResult> c, List<PCDeclinationResult> d) {
                // Only indexes 0 and 1 of c and 0 of d are read, so fewer results would throw
                // inside the callback.
                out.set(c.size() + "/" + d.size() + " " + (c.get(0).getError() == null && c.get(1).getError() == null && d.get(0).getError() == null));
            }
            @Override public void error(PCAbstractError e) { out.set(e); }
        });
        assertEquals("2/1 true", await(out));
        // Statuses are checked on the server's own records, not on the SDK's result objects.
        assertEquals("confirmed", txs.transaction("t2").status());
        assertEquals("declined", txs.transaction("t3").status());
    }

    @Test
    public void importOperationReadsOperationData() {
        PCOperation op = PCOperationsManager.importOperation("{\"answer\":{\"operation_data\":{\"description\":{\"text\":\"Salaries\",\"text_render_type\":\"raw\"},"
                + "\"transactions\":[{\"transaction_id\":\"t1\",\"transaction_data\":{\"text\":\"Pay 1\"}},{\"transaction_id\":\"t2\"}]}}}");
        assertEquals("Salaries", op.getDescription());
        assertEquals(1, op.getTransactions().size());
        assertNull(PCOperationsManager.importOperation("{\"answer\":{\"operation_data\":{\"transactions\":[]}}}"));
    }

    /** The login value the site shows, imported on the phone: the success value or the error. */
    static Object importLogin(String json) {
        // Whichever of success or error arrives first is what await returns; the caller casts it
        // to the type it expects.
        AtomicReference<Object> out = new AtomicReference<>();
        PCLogin.importFromJson(json, new PCLogin.GetLoginDataCallback() {
            @Override public void success(PCLogin login) { out.set(login); }
            @Override public void error(PCError e) { out.set(e); }
        });
        return await(out);
    }

    static Object requestLogin(PCLogin login, PCUser user) {
        // Returns the PCTransaction for the login on success, else the PCError or the PCNetError.
        AtomicReference<Object> out = new AtomicReference<>();
        login.requestLoginTransaction(user, new PCLogin.GetLoginTransactionCallback() {
            @Override public void success(PCTransaction t) { out.set(t); }
            @Override public void error(PCError e, PCNetError n) { out.set(e != null ? e : n); }
        });
        return await(out);
    }

    @Test
    public void loginIsConfirmedOrDeclinedWithTheSuggestedUser() {
        user(server, "u1", 0);
        ServerUser su = server.user("bank", "u1");
        // Times here are in epoch seconds: now plus 60.
        long inAMinute = System.currentTimeMillis() / 1000 + 60;
        Tx first = txs.addTransaction(su, "l1", "Log in to the bank's site", null, null);
        PCLogin login = (PCLogin) importLogin(txs.login(first, inAMinute));
        // suggestUsers offers the stored users that fit the login; here that is the one user made
        // above.
        List<PCUser> suggested = login.suggestUsers();
        assertEquals(1, suggested.size());
        PCUser user = suggested.get(0);
        // The suggested user must be unlocked (result 0) before the login transaction is
        // requested.
        assertEquals(0, PCUsersManager.submitPassword(user, UserKeysTest.PASSWORD));
        assertEquals("l1", ((PCTransaction) requestLogin(login, user)).getTransactionId());
        AtomicReference<Object> out = new AtomicReference<>();
        login.confirm(general(out));
        assertEquals("ok", await(out));
        assertEquals("confirmed", first.status());

        // The second login transaction has no text, only binary data {5}, so the decline path is
        // covered with that shape too.
        Tx second = txs.addTransaction(su, "l2", null, null, new byte[] {5});
        login = (PCLogin) importLogin(txs.login(second, inAMinute));
        requestLogin(login, user);
        // out is cleared so await cannot return the "ok" left from the confirm.
        out.set(null);
        login.decline(general(out));
        assertEquals("ok", await(out));
        assertEquals("declined", second.status());

        // An expiry 120 seconds earlier lies 60 seconds in the past, and importing such a login
        // gives error 27.
        assertEquals(27, ((PCError) importLogin(txs.login(second, inAMinute - 120))).getType());
    }

    @Test
    public void autoSignerSignsWithTheRegisteredAutoSignKey() {
        PCUser user = user(server, "u1", 0x600);
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "a1", "Top up 10 EUR", null, null);
        // Only transactions flagged autosign are expected in the auto-sign list below.
        tx.autosign = true;
        PCAutoSigner signer = PCAutoSigner.getInstance();
        AtomicReference<Object> out = new AtomicReference<>();
        // A successful assign also registers an auto-sign key, which the server then holds.
        signer.assignUser(user, autoSigner(out));
        assertEquals("ok", await(out));
        assertTrue(signer.isReady());
        assertEquals("u1", signer.getAssignedUserId());
        assertTrue(server.user("bank", "u1").getAutosignPublicKey() != null);

        AtomicReference<Object> ids = new AtomicReference<>();
        PCTransactionsManager.getAutoSignTransactionList(user, new PCListTransactionsCallback() {
            @Override public void success(String[] list) { ids.set(Arrays.asList(list)); }
            @Override public void error(PCNetError e) { ids.set(e); }
        });
        assertEquals(List.of("a1"), await(ids));
        PCTransaction t = TransactionsTest.fetch(user, "a1");
        ScoringSettings settings = new ScoringSettings();
        settings.setGibSID("session-1");
        // out is cleared so the earlier "ok" from assignUser is not read as the sign result.
        out.set(null);
        signer.autoSign(t, settings, autoSigner(out));
        assertEquals("ok", await(out));
        assertEquals("autosigned", tx.status());

        // Assigning null with no callback leaves the signer not ready.
        signer.assignUser(null, null);
        assertFalse(signer.isReady());
    }

    static PCAutoSignerCallback autoSigner(AtomicReference<Object> out) {
        // Same shape as general, for the auto-signer's callback type.
        return new PCAutoSignerCallback() {
            @Override public void success() { out.set("ok"); }
            @Override public void error(PCError e, PCNetError n) { out.set(e != null ? e : n); }
        };
    }

    @Test
    public void cancellingARequestInFlightEndsWithTheCancelledCallback() {
        PCUser user = user(server, "u1", 0);
        // a long answer: okhttp sees the interrupt between the reads of a body, not inside a blocked read
        Tx tx = txs.addTransaction(server.user("bank", "u1"), "t1", "Pay 1 " + "x".repeat(100_000), null, null);
        // The first round cancels the single task; the second cancels all tasks.
        for (boolean all : new boolean[] {false, true}) {
            // A CountDownLatch cannot be reset, so each round gets a new one. It is counted down
            // only after the cancel call, so the cancel lands while the request is still held.
            tx.hold = new CountDownLatch(1);
            AtomicReference<Object> out = new AtomicReference<>();
            AtomicReference<PCTask> task = new AtomicReference<>();
            PCTransactionsManager.getTransaction(user, "t1", new PCGetTransactionCallback() {
                @Override public void success(PCTransaction t) { out.set(t); }
                @Override public void error(PCNetError e) { out.set(e); }
                // The SDK hands over the PCTask handle here; Await.until waits for it before
                // cancelling.
                @Override public void onTaskCreated(PCTask t) { task.set(t); }
                @Override public void onTaskCancelled() { out.set("cancelled"); }
            });
            host.Await.until(() -> task.get() != null);
            if (all) PCTasksManager.cancelAllTasks(); else PCTasksManager.cancel(task.get());
            // The request is released after cancelling, and the callback must still end in
            // onTaskCancelled, not success or error.
            tx.hold.countDown();
            assertEquals("cancelled", await(out));
        }
    }
}
