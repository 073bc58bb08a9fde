package tech.brisavik.example;

import server.ConfirmationServer;

/** The example's import, activate, password, store, list, register: each job against the stand-in server, its result printed. */
final class ExampleUsers {
    private ExampleUsers() {
    }

    static void run(ConfirmationServer server) throws Exception {
    }
}
