/*
 * Exercises the SDK's KYC session calls against a ConfirmationServer and prints each result. Every
 * callback-style call goes through await. await hands the SDK a fresh Got, which implements all
 * the KYC callback interfaces at once, and waits until it holds a value: whatever success
 * received, or the error. run starts a session from the server's KYC QR, queries it, and uploads
 * media as bytes, a stream and a file. It then reads OCR results and the resulting PCUser. After
 * that it uses uploadedSession to build a second session for the decline, store, close and delete
 * steps.
 */
package tech.brisavik.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import host.Await;
import server.ConfirmationServer;
import server.Json;
import tech.brisavik.sdk.v5.PCKYCManager;
import tech.brisavik.sdk.v5.PCKYCSession;
import tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The example's KYC sessions: each job against the stand-in server, its result printed. */
public final class ExampleKyc {
    private ExampleKyc() {
    }

    /** Every KYC callback at once: value is what success gave, or the error. */
    public static final class Got implements PCKYCManager.SessionCallback, PCKYCManager.SessionStatusCallback,
            PCKYCManager.StatusHistoryCallback, PCKYCManager.UploadMediaCallback, PCKYCManager.OCRResultsCallback,
            PCKYCManager.RequiredSourcesCallback, PCKYCManager.HandleOCRResultsCallback, PCKYCManager.GetPCUserCallback {
        /**
         * The field is volatile because callbacks write it on another thread while await's
         * condition reads it. Null means nothing has been reported yet.
         */
        volatile Object value;

        @Override public void success(PCKYCSession s) { value = s; }
        @Override public void success(PCKYCSession s, PCKYCSession.ExtendedSessionStatus status) { value = status; }
        /**
         * Only the statuses are kept, turned into a List so they print readably. The times array
         * is dropped.
         */
        @Override public void success(PCKYCSession s, PCKYCSession.SessionStatus[] statuses, long[] times) { value = Arrays.asList(statuses); }
        @Override public void success(PCKYCSession s, String ocrResults) { value = ocrResults; }
        @Override public void success(PCKYCSession s, List<MediaSourceType> sources) { value = sources; }
        @Override public void success(PCKYCSession s, PCUser user) { value = user; }
        /**
         * The SDK error takes precedence. The network error is kept only when e is null.
         */
        @Override public void error(PCError e, PCNetError netError) { value = e != null ? e : netError; }
    }

    /** Calls the SDK with a Got and waits for its value. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<Got> call) {
        // A fresh Got is made for each call, so a value left by an earlier call cannot end this
        // wait.
        Got got = new Got();
        call.accept(got);
        Await.until(() -> got.value != null);
        // T is inferred at the call site. If the SDK reported an error, the caller gets the error
        // object and the cast fails where the caller uses it as the expected type.
        return (T) got.value;
    }

    /** A session started from the server's KYC QR, its required sources (selfie, passport page 2) uploaded. */
    public static PCKYCSession uploadedSession(ConfirmationServer server, File selfie, File page) {
        // This session is started with a null push token and type, whereas run's first session
        // passes a Firebase token.
        PCKYCSession session = await(g -> PCKYCManager.startSession(server.kyc.qr(Json.obj("login", "anna")), null, null, g));
        // The map holds one file per source; putting the same source twice keeps only the later
        // file.
        HashMap<MediaSourceType, File> all = new HashMap<>();
        all.put(MediaSourceType.PHOTO_SELFIE, selfie);
        all.put(MediaSourceType.PHOTO_PASSPORT_PAGE_2, page);
        await(g -> PCKYCManager.uploadAllMedia(session, all, g));
        return session;
    }

    static void run(ConfirmationServer server) throws Exception {
        PCKYCSession s = await(g -> PCKYCManager.startSession(server.kyc.qr(Json.obj("login", "anna")), "push-1",
                PCPushServiceType.Firebase, g));
        ExampleRun.print("KYC startSession", s.getSessionId() + " " + s.getSourceSet());
        PCKYCSession.ExtendedSessionStatus status = await(g -> PCKYCManager.getSessionStatus(s, g));
        ExampleRun.print("KYC getSessionStatus", status.getSessionStatus() + " " + status.getAppExtra());
        ExampleRun.print("KYC getRequiredSources", await(g -> PCKYCManager.getRequiredSources(s, g)));
        // The == comparison checks that the upload callback hands back the very session object
        // that was passed in.
        ExampleRun.print("KYC uploadMedia (bytes)", await(g -> PCKYCManager.uploadMedia(s, new byte[] {1, 2, 3}, null,
                MediaSourceType.PHOTO_SELFIE, g)) == s);
        ExampleRun.print("KYC uploadMedia (stream)", await(g -> PCKYCManager.uploadMedia(s,
                new ByteArrayInputStream(new byte[] {4, 5}), ".png", MediaSourceType.PHOTO_PASSPORT_PAGE_2, g)) == s);
        // Two real temporary files, with two bytes each, give the file-based upload and
        // uploadAllMedia paths to read.
        File selfie = File.createTempFile("selfie", ".jpg"), page = File.createTempFile("page", ".jpg");
        Files.write(selfie.toPath(), new byte[] {6, 7});
        Files.write(page.toPath(), new byte[] {8, 9});
        ExampleRun.print("KYC uploadMedia (file)", await(g -> PCKYCManager.uploadMedia(s, selfie, MediaSourceType.PHOTO_SELFIE, g)) == s);
        ExampleRun.print("KYC getStatusHistory", await(g -> PCKYCManager.getStatusHistory(s, g)));
        ExampleRun.print("KYC getOCRResults", await(g -> PCKYCManager.getOCRResults(s, g)));
        ExampleRun.print("KYC approveOCRResults", await(g -> PCKYCManager.approveOCRResults(s, g)) == s);
        // getPCUser yields the user tied to session s; its id and activation flag are printed.
        PCUser user = await(g -> PCKYCManager.getPCUser(s, g));
        ExampleRun.print("KYC getPCUser", user.getUserId() + " activated=" + user.isActivated());
        // A second session reuses the same files, so declineOCRResults runs on a session other
        // than s, which was approved above.
        PCKYCSession other = uploadedSession(server, selfie, page);
        ExampleRun.print("KYC uploadAllMedia", other.getUploadedSources());
        ExampleRun.print("KYC declineOCRResults", await(g -> PCKYCManager.declineOCRResults(other, g)) == other);
        // Only s is stored. The counts printed after closeSession and deleteAllRestoredSessions
        // show how each one changes listSessions.
        ExampleRun.print("KYC storeSession", PCKYCManager.storeSession(s));
        ExampleRun.print("KYC listSessions", PCKYCManager.listSessions().size());
        PCKYCManager.closeSession(other);
        ExampleRun.print("KYC closeSession", PCKYCManager.listSessions().size());
        PCKYCManager.deleteAllRestoredSessions();
        ExampleRun.print("KYC deleteAllRestoredSessions", PCKYCManager.listSessions().size());
    }
}
