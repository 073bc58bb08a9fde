/*
 * Runs one GOST user through its whole life against a ConfirmationServer and prints each result.
 * The server issues the user; the SDK imports, activates, stores and registers it, then signs,
 * declines and confirms offline the transactions queued for it on the server. Callback-style calls
 * go through said from ExampleUsers or ExampleTransactions.await, which wait for the callback, so
 * each step sees the user as the step before left it. A second server at API 7 repeats the setup
 * and registration, and is stopped in a finally block. The main user is deleted last, after all
 * its transactions.
 */
package tech.brisavik.example;

import static tech.brisavik.example.ExampleUsers.said;

import server.ConfirmationServer;
import server.GostRoutes;
import server.ServerUser;
import server.TransactionRoutes.Tx;
import tech.brisavik.sdk.v5.PCConfirmation;
import tech.brisavik.sdk.v5.PCDeclination;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCTransactionsManager;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The example's GOST users: each job against the stand-in server, its result printed. */
final class ExampleGost {
    private ExampleGost() {
    }

    static void run(ConfirmationServer server) throws Exception {
        ServerUser issued = GostRoutes.issueUser(server, "bank", "gost-1");
        PCUser user = PCUsersManager.importUser(GostRoutes.json(issued));
        ExampleRun.print("GOST importUser", user.getUserId() + " type=" + user.getType() + " " + ExampleUsers.state(user));
        // said waits for activate's callback before state(user) is evaluated, because string
        // concatenation runs left to right, so the printed state is the one after activation.
        ExampleRun.print("GOST activate", said(r -> PCUsersManager.activate(user, issued.getActivationCode(), r)) + " " + ExampleUsers.state(user));
        ExampleRun.print("GOST store", PCUsersManager.store(user, "Gost", "Passw0rd!"));
        ExampleRun.print("GOST register", said(r -> PCUsersManager.register(user, "push-g", PCPushServiceType.Firebase, r)));
        // Reads back the public key the server kept for gost-1, which shows that registration
        // reached the server.
        ExampleRun.print("GOST server holds", server.user("bank", "gost-1").getPublicKey().getAlgorithm() + " public key");
        ExampleRun.print("GOST store new password (container re-protected)", PCUsersManager.store(user, null, "N3wPassw0rd"));

        // t1 and t2 are queued on the server before fetch, because fetch asks the server for them
        // by id. The Tx objects are kept so that status() can be printed after the SDK acts.
        Tx t1 = server.transactions.addTransaction(server.user("bank", "gost-1"), "g-t1", "Pay 100 EUR", "Shop", null);
        Tx t2 = server.transactions.addTransaction(server.user("bank", "gost-1"), "g-t2", "Pay 200 EUR", null, null);
        // sign is evaluated before t1.status() in the concatenation, so the printed server status
        // is the one after signing.
        ExampleRun.print("GOST sign", ExampleTransactions.sign(user, ExampleTransactions.fetch(user, "g-t1"), null) + " -> " + t1.status());
        PCTransaction tx2 = ExampleTransactions.fetch(user, "g-t2");
        ExampleRun.print("GOST decline", ExampleTransactions.await(o -> PCTransactionsManager.decline(user, tx2, new PCDeclineCallback() {
            @Override public void success() { o.set("ok"); }
            @Override public void error(PCError e, PCNetError n, PCDeclination d) { o.set(ExampleTransactions.err(e, n)); }
        })) + " -> " + t2.status());
        Tx t3 = server.transactions.addTransaction(server.user("bank", "gost-1"), "g-t3", "Pay 300 EUR", null, null);
        // The imported text names the same system, user and transaction id as t3, so t3 is the Tx
        // the codes are checked against. The confirmation and the declination both come from this
        // one imported transaction.
        PCTransaction offline = PCTransactionsManager.importTransaction("203\nbank\ngost-1\ng-t3\n1\n6\nPay 300 EUR");
        PCConfirmation c = PCTransactionsManager.signOffline(user, offline);
        PCDeclination d = PCTransactionsManager.declineOffline(user, offline);
        // false goes with the confirmation code here, and true goes with the decline code on the
        // next line.
        ExampleRun.print("GOST signOffline", c.getShortConfirmCode() + " accepted=" + server.transactions.acceptsOfflineCode(t3, c.getShortConfirmCode(), false));
        ExampleRun.print("GOST declineOffline", d.getShortDeclineCode() + " accepted=" + server.transactions.acceptsOfflineCode(t3, d.getShortDeclineCode(), true));

        // API 7: the SDK checks a GOST user's licence before each request; the trial seeded on first launch lets it through
        ConfirmationServer v7 = new ConfirmationServer(7);
        v7.start();
        try {
            ServerUser issued7 = GostRoutes.issueUser(v7, "bank", "gost-7");
            PCUser user7 = PCUsersManager.importUser(GostRoutes.json(issued7));
            // This uses the activate overload without a callback, unlike the main user's
            // activation above.
            PCUsersManager.activate(user7, issued7.getActivationCode());
            PCUsersManager.store(user7, "Gost 7", "Passw0rd!");
            ExampleRun.print("GOST register at API 7 (trial licence)", said(r -> PCUsersManager.register(user7, "push-g7", PCPushServiceType.Firebase, r)));
            // user7 is deleted inside try, so the storage listed at the end holds no trace of it.
            PCUsersManager.delete(user7);
        } finally {
            // The API 7 server is stopped even when a step in try throws.
            v7.stop();
        }
        // delete runs before listStorage is evaluated, so the listing shows storage after the GOST
        // user is gone.
        ExampleRun.print("GOST delete", PCUsersManager.delete(user) + " " + PCUsersManager.listStorage());
    }
}
