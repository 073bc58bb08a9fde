package tech.brisavik.example;

import server.ConfirmationServer;

/** The example's renew, templates, certificate, scoring, migrate, backup and restore: each job against the stand-in server, its result printed. */
final class ExampleUserKeys {
    private ExampleUserKeys() {
    }

    static void run(ConfirmationServer server) throws Exception {
    }
}
