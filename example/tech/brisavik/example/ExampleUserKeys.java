/*
 * Runs one user's key and account maintenance against a ConfirmationServer and prints each result.
 * The steps are renew, codeword template, certificate info, scoring settings, a migrate with no
 * previous record, and then backup, delete and restore. Unlike the other examples, each step makes
 * its own AtomicReference and passes a callback that fills it, and only afterwards calls await,
 * which just waits. The server-side user is given certificate and scoring data before those
 * queries, so they have something to return.
 */
package tech.brisavik.example;

import java.util.concurrent.atomic.AtomicReference;

import host.Await;
import server.ConfirmationServer;
import tech.brisavik.sdk.v5.PCCertificateInfo;
import tech.brisavik.sdk.v5.PCExtendedAuth;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUserBackupData;
import tech.brisavik.sdk.v5.PCUserRestore;
import tech.brisavik.sdk.v5.PCUsersManager;
import tech.brisavik.sdk.v5.ScoringSettings;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCMigrationCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCUserBackupCallback;

/** The example's renew, templates, certificate, scoring, migrate, backup and restore: each job against the stand-in server, its result printed. */
final class ExampleUserKeys {
    private ExampleUserKeys() {
    }

    /** Runs posted callbacks until one reports; the outcome is the result or the error. */
    private static Object await(AtomicReference<Object> outcome) {
        // Null means nothing has been reported yet, which is why successful callbacks here store
        // ok or a value rather than null.
        Await.until(() -> outcome.get() != null);
        return outcome.get();
    }

    private static PCNetCallback net(AtomicReference<Object> outcome) {
        return new PCNetCallback() {
            @Override public void success() { outcome.set("ok"); }
            @Override public void error(PCNetError error) { outcome.set(error); }
        };
    }

    static void run(ConfirmationServer server) throws Exception {
        String password = "Passw0rd!";
        // The user is imported from the JSON form of the server-issued user.
        PCUser user = PCUsersManager.importUser(server.issueUser("bank", "keys-1", 0x800).jsonRaw());
        PCUsersManager.store(user, "keys-1", password);
        AtomicReference<Object> out = new AtomicReference<>();
        PCUsersManager.register(user, null, net(out));
        // The registration outcome is waited for but not printed, so every later request runs
        // after registration has finished.
        await(out);

        AtomicReference<Object> renewed = new AtomicReference<>();
        PCUsersManager.renew(user, new PCRenewCallback() {
            @Override public void success(PCUser u) { renewed.set(u); }
            @Override public void error(PCAbstractError e) { renewed.set(e); }
        });
        ExampleRun.print("renew", await(renewed));
        // If renew hands back a PCUser, it replaces user for every later step. An error leaves the
        // old user in place.
        if (renewed.get() instanceof PCUser) user = (PCUser) renewed.get();

        AtomicReference<Object> template = new AtomicReference<>();
        PCUsersManager.registerExtAuthTemplate(user,
                PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue river"), net(template));
        ExampleRun.print("registerExtAuthTemplate", await(template));

        // The status is set on the server-side user before the query so that getCertificateInfo
        // has one to report. Only getStatus is printed.
        server.user("bank", "keys-1").setCertificateStatus("CERT_REQUEST_CREATED", "cmVxdWVzdA==", null);
        AtomicReference<Object> certificate = new AtomicReference<>();
        PCUsersManager.getCertificateInfo(user, new PCGetCertificateInfoCallback() {
            @Override public void success(PCCertificateInfo info) { certificate.set(info.getStatus()); }
            @Override public void error(PCNetError e) { certificate.set(e); }
        });
        ExampleRun.print("getCertificateInfo", await(certificate));

        // The printed pair comes from getCustomerId and getTargetUrl of what the SDK read from
        // this server-side JSON.
        server.user("bank", "keys-1").setScoringSettings("{\"gib_sb\":{\"customer_id\":\"c-1\",\"target_url\":\"https://t.example\"}}");
        AtomicReference<Object> scoring = new AtomicReference<>();
        PCUsersManager.getScoringSettings(user, new PCGetScoringSettingsCallback() {
            @Override public void success(ScoringSettings s) { scoring.set(s.getCustomerId() + " " + s.getTargetUrl()); }
            @Override public void error(PCError e, PCNetError n) { scoring.set(e != null ? e : n); }
        });
        ExampleRun.print("getScoringSettings", await(scoring));

        // a device without a previous-generation record: migrate reports what it could not find
        AtomicReference<Object> migrated = new AtomicReference<>();
        // keys-2 is issued on the server but never imported, so the device holds no earlier record
        // for it. The null argument is passed as given.
        PCUsersManager.migrate(server.issueUser("bank", "keys-2").qrRaw(), "keys-2", password, null, new PCMigrationCallback() {
            @Override public void success(PCUser u) { migrated.set(u); }
            @Override public void error(PCError e) { migrated.set(e); }
        });
        ExampleRun.print("migrate", await(migrated));

        AtomicReference<Object> backup = new AtomicReference<>();
        PCUserRestore.createBackupData(user, "Backup#1", new PCUserBackupCallback() {
            @Override public void success(PCUserBackupData data) { backup.set(data); }
            @Override public void error(PCError e, PCNetError n) { backup.set(e != null ? e : n); }
        });
        ExampleRun.print("createBackupData", await(backup));
        // Restore runs only when the backup produced data. Otherwise the method ends after
        // printing the error, and the user stays stored.
        if (!(backup.get() instanceof PCUserBackupData)) return;
        // The user is deleted before restore, and restoreBackup receives the same Backup#1 string
        // that createBackupData was given.
        PCUsersManager.delete(user);
        AtomicReference<Object> restored = new AtomicReference<>();
        PCUserRestore.restoreBackup((PCUserBackupData) backup.get(), "Backup#1", new PCRestoreCallback() {
            @Override public void success(PCUser u) { restored.set(u); }
            @Override public void error(PCError e, PCNetError n) { restored.set(e != null ? e : n); }
        });
        ExampleRun.print("restoreBackup", await(restored));
    }
}
