package tech.brisavik.example;

import server.ConfirmationServer;

/** The example's transactions, operations, login, auto-sign and tasks: each job against the stand-in server, its result printed. */
final class ExampleTransactions {
    private ExampleTransactions() {
    }

    static void run(ConfirmationServer server) throws Exception {
    }
}
