/*
 * Covers the SDK's transaction, operation, login, auto-sign and task calls against a
 * ConfirmationServer and prints each result. run issues and registers one user. For each feature
 * it then queues work on the server through TransactionRoutes, fetches or imports it on the
 * device, acts on it, and prints the server-side status afterwards. Every callback-style call goes
 * through await: the lambda receives an AtomicReference, the callback stores a value, "ok" or the
 * error, and await waits until the reference is non-null. fetch, sign and err are also used by
 * ExampleGost.
 */
package tech.brisavik.example;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import host.Await;
import server.ConfirmationServer;
import server.ServerUser;
import server.TransactionRoutes;
import server.TransactionRoutes.Tx;
import tech.brisavik.sdk.v5.PCAutoSigner;
import tech.brisavik.sdk.v5.PCConfirmation;
import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDeclination;
import tech.brisavik.sdk.v5.PCDeclinationResult;
import tech.brisavik.sdk.v5.PCExtendedAuth;
import tech.brisavik.sdk.v5.PCLogin;
import tech.brisavik.sdk.v5.PCOperation;
import tech.brisavik.sdk.v5.PCOperationsManager;
import tech.brisavik.sdk.v5.PCRegularKeysProcessor;
import tech.brisavik.sdk.v5.PCTask;
import tech.brisavik.sdk.v5.PCTasksManager;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCTransactionsManager;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.ScoringSettings;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCSetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

/** The example's transactions, operations, login, auto-sign and tasks: each job against the stand-in server, its result printed. */
final class ExampleTransactions {
    private ExampleTransactions() {
    }

    /** Calls the SDK and waits for what its callback reports: a value, "ok", or the error. */
    static Object await(Consumer<AtomicReference<Object>> call) {
        // A new reference is made for each call, so nothing left by an earlier call ends this
        // wait.
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(out);
        Await.until(() -> out.get() != null);
        return out.get();
    }

    static Object err(PCAbstractError a, PCAbstractError b) {
        // Returns the SDK error when there is one, otherwise the network error, and null when both
        // are null.
        return a != null ? a : b;
    }

    static PCTransaction fetch(PCUser user, String id) {
        Object t = await(o -> PCTransactionsManager.getTransaction(user, id, new PCGetTransactionCallback() {
            @Override public void success(PCTransaction tx) { o.set(tx); }
            @Override public void error(PCNetError e) { o.set(e); }
        }));
        // A second request is made only when the transaction reports binary data. Otherwise the
        // first callback's result is returned as it came.
        if (!(t instanceof PCTransaction) || !((PCTransaction) t).hasBinaryData()) return (PCTransaction) t;
        // The transaction from this callback is the one fetch returns, which is why callers can
        // read getDownloadedBinaryData on it.
        return (PCTransaction) await(o -> PCTransactionsManager.getTransactionBinaryData(user, (PCTransaction) t, new PCGetTransactionBinaryDataCallback() {
            @Override public void success(PCTransaction tx) { o.set(tx); }
            @Override public void error(PCError e, PCNetError n) { o.set(err(e, n)); }
        }));
    }

    static Object sign(PCUser user, PCTransaction t, PCExtendedAuth ext) {
        // Success is reported as the string ok. On failure the PCConfirmation argument is ignored
        // and only the error chosen by err is kept.
        return await(o -> PCTransactionsManager.sign(user, t, ext, new PCSignCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCError e, PCNetError n, PCConfirmation c) { o.set(err(e, n)); }
        }));
    }

    /**
     * This factory serves callbacks that report only success or failure, such as PCLogin's confirm
     * and decline below.
     */
    static PCGeneralCallback general(AtomicReference<Object> o) {
        return new PCGeneralCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCError e, PCNetError n) { o.set(err(e, n)); }
        };
    }

    static PCAutoSignerCallback autoSigner(AtomicReference<Object> o) {
        return new PCAutoSignerCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCError e, PCNetError n) { o.set(err(e, n)); }
        };
    }

    /**
     * The id array is wrapped in a List so that it prints its elements rather than an array
     * reference.
     */
    static PCListTransactionsCallback ids(AtomicReference<Object> o) {
        return new PCListTransactionsCallback() {
            @Override public void success(String[] list) { o.set(Arrays.asList(list)); }
            @Override public void error(PCNetError e) { o.set(e); }
        };
    }

    static void run(ConfirmationServer server) throws Exception {
        TransactionRoutes txs = server.transactions;
        ServerUser su = server.issueUser("bank", "payer", 0x600);
        // This user is imported from its QR form; ExampleUserKeys imports from the JSON form.
        PCUser user = PCUsersManager.importUser(su.qrRaw());
        PCUsersManager.store(user, "payer", "Passw0rd!");
        PCUsersManager.submitPassword(user, "Passw0rd!");
        // Registration here passes null for the first argument, and its outcome is printed before
        // any transaction is queued.
        ExampleRun.print("register payer", await(o -> PCUsersManager.register(user, null, new PCNetCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCNetError e) { o.set(e); }
        })));

        // transactions
        txs.addTransaction(su, "t1", "Pay 100 EUR to Shop", "Shop", new byte[] {1, 2, 3});
        // t2 is flagged for the extended check on the server. It is signed only after
        // registerExtAuthTemplate has stored the codeword that signing then passes ("blue sky").
        txs.addTransaction(su, "t2", "Pay 5000 EUR to Car dealer", null, null).extendedCheck = true;
        txs.addTransaction(su, "t3", "Pay 7 EUR to Cafe", null, null);
        ExampleRun.print("getTransactionList", await(o -> PCTransactionsManager.getTransactionList(user, ids(o))));
        PCTransaction t1 = fetch(user, "t1");
        // t1 was queued with three bytes of binary data, so fetch takes its second request and the
        // printed length is 3.
        ExampleRun.print("getTransaction + getTransactionBinaryData", t1 + " " + t1.getTransactionText() + " binary " + t1.getDownloadedBinaryData().length + " bytes");
        ExampleRun.print("sign", sign(user, t1, null) + ", server: " + txs.transaction("t1").status());
        PCTransaction t3 = fetch(user, "t3");
        ExampleRun.print("sign t3", sign(user, t3, null));
        // Signing t3 again prints whatever the callback reports for a transaction the server
        // already confirmed.
        ExampleRun.print("sign t3 again (already confirmed)", sign(user, t3, null));
        ExampleRun.print("registerExtAuthTemplate", await(o -> PCUsersManager.registerExtAuthTemplate(user,
                PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue sky"), new PCNetCallback() {
                    @Override public void success() { o.set("ok"); }
                    @Override public void error(PCNetError e) { o.set(e); }
                })));
        ExampleRun.print("sign with extended auth", sign(user, fetch(user, "t2"),
                PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue sky")) + ", server: " + txs.transaction("t2").status());
        txs.addTransaction(su, "t4", "Pay 9 EUR to Kiosk", null, null);
        // fetch runs inside the lambda with its own nested await. The outer reference is set only
        // by the decline callback.
        ExampleRun.print("decline", await(o -> PCTransactionsManager.decline(user, fetch(user, "t4"), new PCDeclineCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCError e, PCNetError n, PCDeclination d) { o.set(err(e, n)); }
        })) + ", server: " + txs.transaction("t4").status());
        // Queues t5 through t8 (i from 5 to 8 inclusive) for the batch calls below: t5 and t6 are
        // signed, and t7 and t8 are declined.
        for (int i = 5; i <= 8; i++) txs.addTransaction(su, "t" + i, "Salary " + i, null, null);
        List<PCTransaction> batch = Arrays.asList(fetch(user, "t5"), fetch(user, "t6"));
        ExampleRun.print("sign batch", await(o -> PCTransactionsManager.sign(user, batch, PCRegularKeysProcessor.getInstance(), new PCMultipleConfirmationCallback() {
            // Results arrive one per transaction. Only the result for the second transaction sets
            // the outcome, so await returns once t6 is done, and an error on t5 alone is not
            // printed. The check uses ==, so it matches only the very object placed in the batch.
            @Override public void onNextResult(PCConfirmationResult r) { if (r.getTransaction() == batch.get(1)) o.set(r.getError() == null ? "ok" : r.getError()); }
            @Override public void error(PCAbstractError e) { o.set(e); }
        })) + ", server: " + txs.transaction("t5").status() + " " + txs.transaction("t6").status());
        List<PCTransaction> batch2 = Arrays.asList(fetch(user, "t7"), fetch(user, "t8"));
        // Same pattern as the batch signing: the second transaction's result ends the wait.
        ExampleRun.print("decline batch", await(o -> PCTransactionsManager.decline(user, batch2, PCRegularKeysProcessor.getInstance(), new PCMultipleDeclinationCallback() {
            @Override public void onNextResult(PCDeclinationResult r) { if (r.getTransaction() == batch2.get(1)) o.set(r.getError() == null ? "ok" : r.getError()); }
            @Override public void error(PCAbstractError e) { o.set(e); }
        })));
        // t9 is queued first. The imported text below names system bank, user payer and id t9, and
        // acceptsOfflineCode checks both codes against this Tx.
        Tx offline = txs.addTransaction(su, "t9", "Pay 42 EUR", null, null);
        PCTransaction qr = PCTransactionsManager.importTransaction("203\nbank\npayer\nt9\n1\n6\nPay 42 EUR");
        ExampleRun.print("importTransaction QR", qr);
        // A JSON transaction for t10, which the server never queued, is imported only to be
        // printed.
        ExampleRun.print("importTransaction JSON", PCTransactionsManager.importTransaction("{\"transaction_id\":\"t10\",\"user_id\":\"payer\",\"system_id\":\"bank\",\"text\":\"Pay 1\"}"));
        PCConfirmation c = PCTransactionsManager.signOffline(user, qr);
        ExampleRun.print("signOffline", c.getShortConfirmCode() + ", server accepts: " + txs.acceptsOfflineCode(offline, c.getShortConfirmCode(), false));
        // The declination comes from the same imported transaction that was just signed offline.
        PCDeclination d = PCTransactionsManager.declineOffline(user, qr);
        ExampleRun.print("declineOffline", d.getShortDeclineCode() + ", server accepts: " + txs.acceptsOfflineCode(offline, d.getShortDeclineCode(), true));
        // Binary data is attached to the imported transaction without any user. Two bytes go in,
        // and success reports the stored data's length().
        ExampleRun.print("setTransactionBinaryData", await(o -> PCTransactionsManager.setTransactionBinaryData(qr, new ByteArrayInputStream(new byte[] {4, 2}),
                new PCSetTransactionBinaryDataCallback() {
                    @Override public void success() { o.set("ok " + qr.getStoredBinaryData().length() + " bytes"); }
                    @Override public void error(PCError e) { o.set(e); }
                })));

        // operations
        txs.addOperation("op1", txs.addTransaction(su, "o1", "Pay 1", null, null), txs.addTransaction(su, "o2", "Pay 2", null, null));
        // op1 on the server groups o1 and o2, which are queued in the same statement above.
        ExampleRun.print("getOperationList", await(o -> PCOperationsManager.getOperationList(user, new PCListOperationsCallback() {
            @Override public void success(String[] list) { o.set(Arrays.asList(list)); }
            @Override public void error(PCNetError e) { o.set(e); }
        })));
        PCOperation op = (PCOperation) await(o -> PCOperationsManager.getOperation(user, "op1", new PCGetOperationCallback() {
            @Override public void success(PCOperation x) { o.set(x); }
            @Override public void error(PCNetError e) { o.set(e); }
        }));
        ExampleRun.print("getOperation", op);
        List<PCTransaction> opTxs = op.getTransactions();
        // subList(0, 1) goes to the confirm list and subList(1, 2) to the decline list. With op1's
        // two transactions, the callback reports 1 confirmed and 1 declined.
        ExampleRun.print("processOperation", await(o -> PCOperationsManager.processOperation(user, op, opTxs.subList(0, 1), opTxs.subList(1, 2), new PCProcessOperationCallback() {
            @Override public void result(PCOperation x, List<PCConfirmationResult> cs, List<PCDeclinationResult> ds) { o.set(cs.size() + " confirmed, " + ds.size() + " declined"); }
            @Override public void error(PCAbstractError e) { o.set(e); }
        })) + ", server: " + txs.transaction("o1").status() + " " + txs.transaction("o2").status());
        // The JSON nests the transactions under answer.operation_data, the shape passed to
        // importOperation here.
        ExampleRun.print("importOperation", PCOperationsManager.importOperation("{\"answer\":{\"operation_data\":{\"transactions\":[{\"transaction_id\":\"x\",\"transaction_data\":{\"text\":\"Pay\"}}]}}}"));

        // login
        long inAMinute = System.currentTimeMillis() / 1000 + 60;
        // inAMinute is in Unix seconds: now plus 60. txs.login puts that value into the login
        // JSON. The last import below passes inAMinute - 120, which is 60 seconds in the past, to
        // show the expired case.
        Tx loginTx = txs.addTransaction(su, "l1", "Log in to bank.example", null, null);
        PCLogin login = (PCLogin) await(o -> PCLogin.importFromJson(txs.login(loginTx, inAMinute), new PCLogin.GetLoginDataCallback() {
            @Override public void success(PCLogin l) { o.set(l); }
            @Override public void error(PCError e) { o.set(e); }
        }));
        ExampleRun.print("PCLogin.importFromJson", login);
        ExampleRun.print("suggestUsers", login.suggestUsers());
        // confirm is called only after requestLoginTransaction has tied user to this login and its
        // callback has reported.
        ExampleRun.print("requestLoginTransaction", await(o -> login.requestLoginTransaction(user, new PCLogin.GetLoginTransactionCallback() {
            @Override public void success(PCTransaction t) { o.set(t); }
            @Override public void error(PCError e, PCNetError n) { o.set(err(e, n)); }
        })));
        ExampleRun.print("login confirm", await(o -> login.confirm(general(o))) + ", server: " + loginTx.status());
        Tx loginTx2 = txs.addTransaction(su, "l2", "Log in to bank.example", null, null);
        PCLogin login2 = (PCLogin) await(o -> PCLogin.importFromJson(txs.login(loginTx2, inAMinute), new PCLogin.GetLoginDataCallback() {
            @Override public void success(PCLogin l) { o.set(l); }
            @Override public void error(PCError e) { o.set(e); }
        }));
        // login2 repeats the request step without printing it, so that decline acts on a login in
        // the same state as confirm did above.
        await(o -> login2.requestLoginTransaction(user, new PCLogin.GetLoginTransactionCallback() {
            @Override public void success(PCTransaction t) { o.set(t); }
            @Override public void error(PCError e, PCNetError n) { o.set(err(e, n)); }
        }));
        ExampleRun.print("login decline", await(o -> login2.decline(general(o))) + ", server: " + loginTx2.status());
        // Re-imports loginTx2 with a time 60 seconds in the past. The callback's error, or a login
        // if one is accepted, is what gets printed.
        ExampleRun.print("PCLogin.importFromJson expired", await(o -> PCLogin.importFromJson(txs.login(loginTx2, inAMinute - 120), new PCLogin.GetLoginDataCallback() {
            @Override public void success(PCLogin l) { o.set(l); }
            @Override public void error(PCError e) { o.set(e); }
        })));

        // auto-sign
        PCAutoSigner signer = PCAutoSigner.getInstance();
        // The server-side check runs after assignUser has reported, and shows whether an auto-sign
        // public key is now stored for su.
        ExampleRun.print("assignUser", await(o -> signer.assignUser(user, autoSigner(o))) + ", server holds auto-sign key: " + (su.getAutosignPublicKey() != null));
        ExampleRun.print("isReady / getAssignedUserId", signer.isReady() + " " + signer.getAssignedUserId());
        // a1 is flagged for auto-signing on the server before the auto-sign list is requested.
        txs.addTransaction(su, "a1", "Top up 10 EUR", null, null).autosign = true;
        ExampleRun.print("getAutoSignTransactionList", await(o -> PCTransactionsManager.getAutoSignTransactionList(user, ids(o))));
        ScoringSettings scoring = new ScoringSettings();
        // The scoring settings carry a session id into autoSign; a1 is fetched afterwards and
        // passed in with them.
        scoring.setGibSID("session-1");
        PCTransaction a1 = fetch(user, "a1");
        ExampleRun.print("autoSign", await(o -> signer.autoSign(a1, scoring, autoSigner(o))) + ", server: " + txs.transaction("a1").status());

        // tasks: a request the server holds open, cancelled
        Tx held = txs.addTransaction(su, "h1", "Pay 3 EUR " + "x".repeat(100_000), null, null);
        // Two passes over the same held transaction: the first cancels one task, the second calls
        // cancelAllTasks. Each pass gives the Tx a fresh latch. The previous pass counted its
        // latch down, so it cannot hold the next request.
        for (boolean all : new boolean[] {false, true}) {
            held.hold = new CountDownLatch(1);
            AtomicReference<PCTask> task = new AtomicReference<>();
            ExampleRun.print(all ? "PCTasksManager.cancelAllTasks" : "PCTasksManager.cancel", await(o -> {
                PCTransactionsManager.getTransaction(user, "h1", new PCGetTransactionCallback() {
                    @Override public void success(PCTransaction t) { o.set(t); }
                    @Override public void error(PCNetError e) { o.set(e); }
                    // onTaskCreated hands over the PCTask that cancel needs. onTaskCancelled sets
                    // "cancelled" as the outcome.
                    @Override public void onTaskCreated(PCTask t) { task.set(t); }
                    @Override public void onTaskCancelled() { o.set("cancelled"); }
                });
                // This wait runs inside the lambda, before await's own wait, because cancel needs
                // the task handle first.
                Await.until(() -> task.get() != null);
                if (all) PCTasksManager.cancelAllTasks(); else PCTasksManager.cancel(task.get());
                // The latch is released only after the cancel, so the cancel lands while the
                // server still holds the request open.
                held.hold.countDown();
            }));
        }
    }
}
