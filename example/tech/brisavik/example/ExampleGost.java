package tech.brisavik.example;

import server.ConfirmationServer;

/** The example's GOST users: each job against the stand-in server, its result printed. */
final class ExampleGost {
    private ExampleGost() {
    }

    static void run(ConfirmationServer server) throws Exception {
    }
}
