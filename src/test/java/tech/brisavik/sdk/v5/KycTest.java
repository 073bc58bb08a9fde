/*
 * Tests PCKYCManager's jobs against a fresh ConfirmationServer started before each test and
 * stopped after it. start() opens a session from a KYC QR value for the login "anna". uploaded()
 * uses ExampleKyc to start a session and upload two one-byte files. ExampleKyc.await turns each
 * callback call into a return value, which is either the success value or the error, so tests
 * assert on sessions, lists or error types directly. Server-side state is read back through
 * server.kyc, keyed by the session id.
 */
package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.example.ExampleKyc.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import host.HostRunner;
import server.ConfirmationServer;
import server.Json;
import server.KycRoutes;
import tech.brisavik.example.ExampleApp;
import tech.brisavik.example.ExampleKyc;
import tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType;
import tech.brisavik.sdk.v5.PCKYCSession.SessionStatus;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The KYC jobs (session, status, history, media, OCR results, the user, stored sessions), from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class KycTest {
    /**
     * Each test has its own server, so sessions and request logs never carry over between tests.
     */
    ConfirmationServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfirmationServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    PCKYCSession start() {
        // server.kyc.qr wraps a JSON object {"login":"anna"} as a KYC QR value; "push-1" is the
        // push token sent along.
        return await(g -> PCKYCManager.startSession(server.kyc.qr(Json.obj("login", "anna")), "push-1",
                PCPushServiceType.Firebase, g));
    }

    PCKYCSession uploaded() throws Exception {
        // The two files differ in content ({1} and {2}), and the tests expect the server to reach
        // OCR_SUCCESS afterwards.
        return ExampleKyc.uploadedSession(server, file(new byte[] {1}), file(new byte[] {2}));
    }

    static File file(byte[] data) throws Exception {
        // Files are created in the system temp directory with a ".jpg" suffix and are not deleted
        // here.
        File f = File.createTempFile("media", ".jpg");
        Files.write(f.toPath(), data);
        return f;
    }

    int serverStatus(PCKYCSession s) {
        // This returns the server's own numeric status, which is compared with the KycRoutes
        // constants.
        return server.kyc.session(s.getSessionId()).status();
    }

    @Test
    public void startSessionFromAKycQrValue() {
        PCKYCSession s = start();
        assertEquals(KycRoutes.CREATED, serverStatus(s));
        assertEquals(SessionStatus.CREATED, s.getStatus());
        // This server's sessions ask for exactly a selfie and passport page 2; the upload tests
        // rely on that set.
        assertEquals(EnumSet.of(MediaSourceType.PHOTO_SELFIE, MediaSourceType.PHOTO_PASSPORT_PAGE_2), s.getSourceSet());
    }

    @Test
    public void getSessionStatusFollowsTheServer() {
        PCKYCSession s = start();
        // Setting status 3 on the server must come back as ANALYSING, both in the returned status
        // and on the session object itself.
        server.kyc.setStatus(s.getSessionId(), 3);
        PCKYCSession.ExtendedSessionStatus status = await(g -> PCKYCManager.getSessionStatus(s, g));
        assertEquals(SessionStatus.ANALYSING, status.getSessionStatus());
        assertEquals(SessionStatus.ANALYSING, s.getStatus());
        assertTrue(status.getAppExtra().contains("anna"));
    }

    @Test
    public void getStatusHistoryListsEachStatus() throws Exception {
        PCKYCSession s = uploaded();
        // After uploaded(), the history has exactly two entries: CREATED, then OCR_SUCCESS.
        assertEquals(Arrays.asList(SessionStatus.CREATED, SessionStatus.OCR_SUCCESS),
                await(g -> PCKYCManager.getStatusHistory(s, g)));
    }

    @Test
    public void uploadMediaTakesBytesStreamsAndFiles() throws Exception {
        PCKYCSession s = start();
        // The byte-array overload takes a null extension, the stream overload takes ".png", and
        // the file overload takes none. Each one hands back the same session on success.
        assertEquals(s, await(g -> PCKYCManager.uploadMedia(s, new byte[] {1, 2}, null, MediaSourceType.PHOTO_SELFIE, g)));
        assertEquals(s, await(g -> PCKYCManager.uploadMedia(s, new ByteArrayInputStream(new byte[] {3}), ".png",
                MediaSourceType.PHOTO_PASSPORT_PAGE_2, g)));
        assertEquals(s, await(g -> {
            // file() throws a checked exception, which the callback lambda cannot throw, so it is
            // wrapped in an AssertionError.
            try {
                PCKYCManager.uploadMedia(s, file(new byte[] {4}), MediaSourceType.PHOTO_SELFIE, g);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // Once every source is uploaded, the uploaded set equals the asked-for set and the server
        // moves to OCR_SUCCESS.
        assertEquals(s.getSourceSet(), s.getUploadedSources());
        assertEquals(KycRoutes.OCR_SUCCESS, serverStatus(s));
    }

    @Test
    public void uploadOfASourceTheSessionDoesNotAskForGivesError41() {
        PCKYCSession s = start();
        // The request count taken before the call shows that error 41 is raised before anything is
        // sent.
        int before = server.requests().size();
        PCError e = await(g -> PCKYCManager.uploadMedia(s, new byte[] {1}, null, MediaSourceType.VIDEO_LIVENESS_SMILE, g));
        assertEquals(41, e.getType());
        assertEquals(before, server.requests().size());
    }

    @Test
    public void uploadAllMediaUploadsEachSource() throws Exception {
        PCKYCSession s = uploaded();
        assertEquals(s.getSourceSet(), s.getUploadedSources());
        // The server holds one upload per source: two.
        assertEquals(2, server.kyc.session(s.getSessionId()).uploaded.size());
        assertEquals(KycRoutes.OCR_SUCCESS, serverStatus(s));
    }

    @Test
    public void getRequiredSourcesGivesTheOnesStillMissing() {
        PCKYCSession s = start();
        // After only the selfie is uploaded, the remaining list is just passport page 2.
        await(g -> PCKYCManager.uploadMedia(s, new byte[] {1}, null, MediaSourceType.PHOTO_SELFIE, g));
        assertEquals(Collections.singletonList(MediaSourceType.PHOTO_PASSPORT_PAGE_2),
                await(g -> PCKYCManager.getRequiredSources(s, g)));
    }

    @Test
    public void getOCRResultsGivesTheServersJson() throws Exception {
        PCKYCSession s = uploaded();
        String ocr = await(g -> PCKYCManager.getOCRResults(s, g));
        // The OCR JSON is passed as the assertion message, so a failure shows what came back.
        assertTrue(ocr, ocr.contains("\"surname\":\"Ivanova\""));
    }

    @Test
    public void approveOCRResultsMakesTheKeyReady() throws Exception {
        PCKYCSession s = uploaded();
        assertEquals(s, await(g -> PCKYCManager.approveOCRResults(s, g)));
        assertEquals(KycRoutes.PCKEY_READY, serverStatus(s));
    }

    @Test
    public void declineOCRResultsRejectsThemAndNoUserIsIssued() throws Exception {
        PCKYCSession s = uploaded();
        assertEquals(s, await(g -> PCKYCManager.declineOCRResults(s, g)));
        assertEquals(KycRoutes.OCR_REJECTED, serverStatus(s));
        // After a decline, asking for the user yields a PCNetError, not a PCUser.
        assertTrue(await(g -> PCKYCManager.getPCUser(s, g)) instanceof PCNetError);
    }

    @Test
    public void getPCUserGivesTheIssuedUserActivated() throws Exception {
        PCKYCSession s = uploaded();
        await(g -> PCKYCManager.approveOCRResults(s, g));
        PCUser user = await(g -> PCKYCManager.getPCUser(s, g));
        assertTrue(user.isActivated());
        // The SDK's user must carry the id of the user the server attached to the session, and
        // fetching the user moves the server to FINISHED.
        assertEquals(server.kyc.session(s.getSessionId()).user().getUserId(), user.getUserId());
        assertEquals(KycRoutes.FINISHED, serverStatus(s));
    }

    @Test
    public void storedSessionsAreListedAndWorkAfterRestore() {
        PCKYCSession s = start();
        // storeSession reports success as true. The listed session is restored from storage, and
        // it must keep the same id and still answer a status query.
        assertTrue(PCKYCManager.storeSession(s));
        List<PCKYCSession> list = PCKYCManager.listSessions();
        assertEquals(1, list.size());
        PCKYCSession restored = list.get(0);
        assertEquals(s.getSessionId(), restored.getSessionId());
        PCKYCSession.ExtendedSessionStatus status = await(g -> PCKYCManager.getSessionStatus(restored, g));
        assertEquals(SessionStatus.CREATED, status.getSessionStatus());
    }

    @Test
    public void closeSessionForgetsItAndItsId() {
        PCKYCSession s = start();
        PCKYCManager.closeSession(s);
        assertTrue(PCKYCManager.listSessions().isEmpty());
        PCError e = await(g -> PCKYCManager.getSessionStatus(s, g));
        // A closed session's id is forgotten, so a status query on it gives error 39 instead of a
        // network call result.
        assertEquals(39, e.getType());
    }

    @Test
    public void deleteAllRestoredSessionsEmptiesTheList() {
        // Two sessions are listed without storeSession, so starting a session is enough to list
        // it.
        start();
        start();
        assertEquals(2, PCKYCManager.listSessions().size());
        PCKYCManager.deleteAllRestoredSessions();
        assertTrue(PCKYCManager.listSessions().isEmpty());
    }
}
