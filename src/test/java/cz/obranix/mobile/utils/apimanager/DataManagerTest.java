/*
 * Signs in through TestSupport and calls DataManager with an Outcome recorder, waiting until one
 * of its callbacks has fired. A 401 must reach onUnauthorized, while other error statuses reach
 * onError as a ServerResponseException carrying the code. Uploads go through uploadFiles into a
 * ReplaySubject, and the stored file name is then read back with TestSupport.serverCall.
 */
package cz.obranix.mobile.utils.apimanager;

import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.UploadResult;
import cz.obranix.mobile.model.User;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerResponseException;

import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How the server's refusals reach the callers, and the names files are uploaded under. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void status401GoesToOnUnauthorizedAndOtherStatusesToServerResponseException() {
        TestSupport.signIn("alice", "alice123");
        Server server = AccountManager.getCurrentServer();
        server.printer = "PRN-999";
        // Unlocking an unknown printer gives 404, which arrives through onError as a
        // ServerResponseException with that code.
        ServerErrorException error = call(c -> DataManager.unlockPrinter(server, c)).error;
        assertEquals(404, ((ServerResponseException) error).getCode());

        User user = new User();
        user.username = "alice";
        // With a wrong password saved, fetching a token fails with 401, and that goes to
        // onUnauthorized rather than onError.
        AccountManager.saveAccount(user, "wrong");
        assertTrue(call(DataManager::fetchAccessToken).unauthorized);

        AccessToken forged = new AccessToken();
        forged.accessToken = "forged";
        forged.expiresIn = 3600;
        // This token was never issued by the server but is valid by its expiry. Even for a known
        // printer, the server's 401 reaches onUnauthorized.
        AccountManager.saveAccessToken(forged);
        server.printer = "PRN-001";
        assertTrue(call(c -> DataManager.unlockPrinter(server, c)).unauthorized);
    }

    @Test
    public void uploadedFileNamesKeepOnlyLettersDigitsDotsAndHyphens() throws Exception {
        TestSupport.signIn("bob", "bob123");
        // The space, the parentheses, the plus and the non-ASCII letter each become "_" while the
        // hyphen and dot stay, giving "Q3_re-port__1___.pdf".
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Q3 re-port (1)+\u010d.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        // A file removed after it was picked fails alone; the result names both.
        File removed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed.pdf");
        UploadResult result = upload(new FileListItem(file), new FileListItem(removed));
        // The success list reports the local file name, not the cleaned name sent to the server.
        assertEquals(Collections.singletonList(file.getName()), result.getSuccessFileNames());
        assertEquals(Collections.singletonList("removed.pdf"), result.getFailedFileNames());
        assertTrue(TestSupport.serverCall("GET", "/standin/jobs").contains("\"file_name\":\"Q3_re-port__1___.pdf\""));

        // Refused by the server without a session: failed, not uploaded.
        AccountManager.saveAccessToken(null);
        // With the token cleared, the server refuses the upload and the file is reported as
        // failed.
        result = upload(new FileListItem(file));
        assertEquals(Collections.emptyList(), result.getSuccessFileNames());
        assertEquals(Collections.singletonList(file.getName()), result.getFailedFileNames());
    }

    private static UploadResult upload(FileListItem... items) {
        // A ReplaySubject keeps a result emitted before blockingFirst subscribes, so a fast upload
        // cannot be missed.
        ReplaySubject<UploadResult> results = ReplaySubject.create();
        DataManager.uploadFiles("PRN-001", new ArrayList<>(Arrays.asList(items)), results);
        // The timeout turns a result that never comes into an error after 20 seconds instead of
        // blocking forever.
        return results.timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    private static Outcome call(Consumer<Outcome> request) {
        Outcome outcome = new Outcome();
        request.accept(outcome);
        // The request only starts the call; this waits until one of the callbacks has set done.
        TestSupport.idleUntil(() -> outcome.done);
        return outcome;
    }

    @SuppressWarnings("rawtypes")
    private static class Outcome implements ResponseCallback {
        boolean done;
        boolean unauthorized;
        ServerErrorException error;

        public void onSuccess(Object response) {
            done = true;
        }

        public void onUnauthorized() {
            // Sets both flags, so the wait ends and the test can see which callback fired.
            done = unauthorized = true;
        }

        public void onError(ServerErrorException e) {
            error = e;
            done = true;
        }
    }
}
