package tech.brisavik.example;

import server.ConfirmationServer;

/** The example's KYC sessions: each job against the stand-in server, its result printed. */
final class ExampleKyc {
    private ExampleKyc() {
    }

    static void run(ConfirmationServer server) throws Exception {
    }
}
