/*
 * Drives the users part of the SDK against a ConfirmationServer from start to end and prints each
 * result through ExampleRun.print. Callback-style SDK calls are made blocking by await, which
 * hands an Outcome to the call and waits until success or error marks it done; said turns that
 * outcome into one line of text. run issues users on the server and walks them through import,
 * activation, storing, reloading, password entry, push registration and deletion, so each step
 * relies on the state the one before it left.
 */
package tech.brisavik.example;

import host.Await;
import server.ConfirmationServer;
import server.ServerUser;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;
import tech.brisavik.sdk.v5.utils.PCSubmitPasswordCallback;

import java.util.function.Consumer;

/** The example's import, activate, password, store, list, register: each job against the stand-in server, its result printed. */
public final class ExampleUsers {
    private ExampleUsers() {
    }

    /** One object for the SDK's success/error callbacks. */
    public static final class Outcome implements PCActivateCallback, PCSubmitPasswordCallback, PCStoreCallback, PCNetCallback {
        /**
         * Both fields are volatile so that writes made by the SDK on another thread are seen by
         * the thread waiting in await; error is written before done, so a reader that sees done
         * also sees the error.
         */
        volatile boolean done;
        volatile PCAbstractError error;
        @Override public void success() { done = true; }
        @Override public void error(PCAbstractError e) { error = e; done = true; }
        /**
         * The cast makes the call resolve to error(PCAbstractError); without it this overload
         * would call itself without end.
         */
        @Override public void error(PCNetError e) { error((PCAbstractError) e); }
    }

    /** Runs a callback-style call to its end; null on success, else the error it reported. */
    public static PCAbstractError await(Consumer<Outcome> call) {
        Outcome o = new Outcome();
        // The call must start the SDK operation with o as its callback; if nothing ever calls
        // success or error, done stays false.
        call.accept(o);
        Await.until(() -> o.done);
        // Null after a success, since success sets only done.
        return o.error;
    }

    static String said(Consumer<Outcome> call) {
        PCAbstractError e = await(call);
        // Newlines in the error message become spaces so that each printed result stays on one
        // line.
        return e == null ? "success" : "error " + e.getType() + ": " + e.getMessage().replace('\n', ' ');
    }

    static String state(PCUser u) {
        return "activated=" + u.isActivated() + " readyToSign=" + u.isReadyToSign() + " hasKeyPair=" + u.hasKeyPair()
                + " onlineCredentials=" + u.areOnlineCredentialsRequired();
    }

    static void run(ConfirmationServer server) throws Exception {
        // Alice is issued with FLAG_EVENTS and imported from the same server record as QR, XML and
        // JSON; only the JSON import is kept for the later steps.
        ServerUser plain = server.issueUser("bank", "alice", ServerUser.FLAG_EVENTS);
        ExampleRun.print("importUser QR", PCUsersManager.importUser(plain.qrRaw()).getUserId());
        ExampleRun.print("importUser XML", PCUsersManager.importUser(plain.xml()).getUserId());
        ExampleRun.print("importUser neither", PCUsersManager.importUser("not a user"));
        PCUser alice = PCUsersManager.importUser(plain.json());
        ExampleRun.print("importUser JSON", alice.getUserId() + " " + state(alice));
        // The wrong code is five zeros plus a last digit that differs from the real code's last
        // character: a code ending in 0 gives 000001, and any other gives 000000, so it can never
        // match.
        ExampleRun.print("activate wrong code", PCUsersManager.activate(alice, "00000" + (plain.getActivationCode().endsWith("0") ? 1 : 0)));
        // String concatenation runs left to right, so state(alice) is read only after said has
        // waited for the activation outcome.
        ExampleRun.print("activate", said(r -> PCUsersManager.activate(alice, plain.getActivationCode(), r)) + " " + state(alice));
        ExampleRun.print("store", PCUsersManager.store(alice, "Alice", "Passw0rd!"));
        ExampleRun.print("listStorage", PCUsersManager.listStorage());
        // The user is read back from storage by id instead of reusing alice, and reset is called
        // on it before its state is printed.
        PCUser stored = PCUsersManager.getById("alice");
        stored.reset();
        ExampleRun.print("getById", stored.getName() + " " + state(stored));
        ExampleRun.print("submitPassword wrong", PCUsersManager.submitPassword(stored, "Wrong0rd!"));
        ExampleRun.print("submitPassword", said(r -> PCUsersManager.submitPassword(stored, "Passw0rd!", r)) + " " + state(stored));
        ExampleRun.print("register", said(r -> PCUsersManager.register(stored, "push-1", PCPushServiceType.Firebase, r)) + " " + state(stored));
        // Reads the server's own record to show whether register delivered a public key and which
        // push address it now holds.
        ExampleRun.print("server holds", "public key " + (server.user("bank", "alice").getPublicKey() != null)
                + ", push " + server.user("bank", "alice").getPushAddress());
        ExampleRun.print("register again", said(r -> PCUsersManager.register(stored, "push-2", PCPushServiceType.HMS, r)));

        // Bob is issued with FLAG_ONLINE_CREDENTIALS, and every step for him uses the callback
        // form through said.
        ServerUser online = server.issueUser("bank", "bob", ServerUser.FLAG_ONLINE_CREDENTIALS);
        PCUser bob = PCUsersManager.importUser(online.json());
        ExampleRun.print("online activate wrong code", said(r -> PCUsersManager.activate(bob, "00000" + (online.getActivationCode().endsWith("0") ? 1 : 0), r)));
        ExampleRun.print("online activate", said(r -> PCUsersManager.activate(bob, online.getActivationCode(), r)) + " " + state(bob));
        ExampleRun.print("online store", said(r -> PCUsersManager.store(bob, "Bob", "Passw0rd!", r)));
        ExampleRun.print("online submitPassword", said(r -> PCUsersManager.submitPassword(bob, "Passw0rd!", r)));
        ExampleRun.print("online submitPassword wrong", said(r -> PCUsersManager.submitPassword(bob, "Wrong0rd!", r)));
        // Concatenation is evaluated left to right, so listStorage runs after both deletes and
        // shows what is left.
        ExampleRun.print("delete", PCUsersManager.delete(bob) + " " + PCUsersManager.delete(stored) + " " + PCUsersManager.listStorage());
    }
}
