/*
 * Exercises the app's core helpers directly under Robolectric, without starting the main screen.
 * The helpers covered are the HTTP connection against a local server, the error processor, the
 * file and HTML helpers, login state, language choice and the bar code view. Work that a worker
 * thread posts back to the main looper is waited for with awaitMain, which idles that looper until
 * a reference is filled. The error cases go through process, which builds an HttpResponse from a
 * status and body. It returns what the error callback received, or null when the processor handled
 * the case itself with a dialog or toast.
 */
package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.errors.ErrorCallback;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.errors.RequestError.ErrorType;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.language.LanguageType;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.models.exceptions.ApplicationDataAlreadyInitializedException;
import com.talrovel.JumboApp.widget.BarCodeView;
import com.yc.utils.common.FileUtil;
import com.yc.utils.common.HtmlParser;
import com.yc.utils.common.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The core classes as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Polls for at most 5 s, idling the paused main looper each round so callbacks posted there
     * run, and yielding so the worker thread can progress; on timeout it returns null, which makes
     * the caller's next cast or assertion fail.
     */
    private static <T> T awaitMain(AtomicReference<T> ref) {
        long end = System.currentTimeMillis() + 5000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return ref.get();
    }

    @Test
    public void appConnectionSendsPatchAsOverrideAndDeliversOnTheMainThread() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request is logged as method, override header, App-Token header and body
            // separated by spaces; a missing header prints as null.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")
                    + " " + exchange.getRequestHeaders().getFirst("App-Token") + " " + body);
            byte[] answer = "{\"error_key\":\"not_signed_in\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Auth-Token", "t1");
            // A 422 with an error body and an auth header checks that a non-2xx answer still
            // reaches onComplete with its status, headers and body intact.
            exchange.sendResponseHeaders(422, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            ParameterMap headers = new ParameterMap();
            headers.add("App-Token", "app1");
            AtomicReference<Object> result = new AtomicReference<>();
            AtomicReference<Boolean> onMain = new AtomicReference<>();
            new AppConnection(RuntimeEnvironment.getApplication(), url, headers, "{\"a\":1}".getBytes(), new AsyncCallback() {
                @Override
                public void onComplete(HttpResponse response) {
                    // onMain is set before result, so once awaitMain sees a result the thread
                    // check is already recorded.
                    onMain.set(Looper.myLooper() == Looper.getMainLooper());
                    result.set(response);
                }
            }, RequestMethod.PATCH, "");
            HttpResponse response = (HttpResponse) awaitMain(result);
            assertTrue(onMain.get());
            assertEquals(422, response.getStatus());
            assertEquals("t1", response.getHeaders().get("X-Auth-Token").get(0));
            assertEquals("{\"error_key\":\"not_signed_in\"}", response.getBodyAsString());
            // The PATCH arrived as a POST carrying X-HTTP-Method-Override: PATCH, with the
            // App-Token header and the body unchanged.
            assertEquals("POST PATCH app1 {\"a\":1}", seen.get(0));

            // A body handed to a GET is not sent, and the GET stays a GET.
            result.set(null);
            new AppConnection(RuntimeEnvironment.getApplication(), url, headers, "{}".getBytes(), new AsyncCallback() {
                @Override
                public void onComplete(HttpResponse response) {
                    result.set(response);
                }
            }, RequestMethod.GET, "");
            awaitMain(result);
            // The recorded "GET null app1 " shows no override header and an empty body.
            assertEquals("GET null app1 ", seen.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void appConnectionReportsAClosedPortAsError() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connect is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        AtomicReference<Exception> error = new AtomicReference<>();
        new AppConnection(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/", null, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse response) {
                fail("no response expected");
            }

            @Override
            public void onError(Exception e) {
                // The base onError runs first so its own handling still happens; the exception is
                // then published for awaitMain.
                super.onError(e);
                error.set(e);
            }
        }, RequestMethod.GET, "");
        assertNotNull(awaitMain(error));
    }

    /**
     * The response gets null headers because the processor is judged only on status and body; the
     * result is null whenever the callback was not called.
     */
    private static ArrayList<RequestError> process(int status, String body, BaseActivity activity) {
        AtomicReference<ArrayList<RequestError>> errors = new AtomicReference<>();
        ErrorProcessor.handleError(new HttpResponse(status, null, body.getBytes(StandardCharsets.UTF_8)), activity,
                new ErrorCallback() {
                    @Override
                    public void onError(ArrayList<RequestError> requestErrors) {
                        errors.set(requestErrors);
                    }
                });
        // Runs what handleError posted to the main thread, so dialogs, toasts and the callback
        // have happened before the reference is read.
        shadowOf(Looper.getMainLooper()).idle();
        return errors.get();
    }

    @Test
    public void errorProcessorTurnsBodiesIntoMessages() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // The error_key of a 503 selects MaintenanceMode, with the localized maintenance text as
        // its message.
        ArrayList<RequestError> errors = process(503, "{\"error_key\":\"maintenance_mode\"}", activity);
        assertEquals(ErrorType.MaintenanceMode, errors.get(0).getErrorType());
        assertEquals(activity.getString(R.string.error_maintenance), errors.get(0).getErrorMessage());

        // A field map: each message becomes a snake_case type.
        errors = process(422, "{\"errors\":{\"email\":[\"has already been taken\"]}}", activity);
        // The email field's message yields AlreadyTaken as the first error's type.
        assertEquals(ErrorType.AlreadyTaken, errors.get(0).getErrorType());

        // The invalid-login text gets its dialog and no callback.
        assertNull(process(401, "{\"error\":\"Invalid E-Mail or password.\"}", activity));
        assertEquals(activity.getString(R.string.invalid_email_or_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An unknown e-mail gets its toast and no callback.
        assertNull(process(422, "{\"errors\":{\"email\":[\"not found\"]}}", activity));
        assertEquals(activity.getString(R.string.account_not_found), ShadowToast.getTextOfLatestToast());

        // A banned user without a screen to show the dialog on still gets the notice.
        assertNull(process(403, "{\"error_key\":\"banned_user\"}", null));
        assertEquals(activity.getString(R.string.banned_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileUtilFallsBackToInternalMemoryAndReadsBackOnlyKnownClasses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With external storage unmounted, the write and the read must both go through the app's
        // internal storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileUtil.writeClass(new ArrayList<>(Collections.singletonList("Karte")), "list.dat", app);
        assertEquals(Collections.singletonList("Karte"), FileUtil.readClass("list.dat", app));

        // A java.io.File is written without complaint but refused on reading with
        // InvalidClassException, since readClass accepts only known classes.
        FileUtil.writeClass(new File("fremd"), "file.dat", app);
        try {
            FileUtil.readClass("file.dat", app);
            fail("java.io.File read back");
        } catch (InvalidClassException expected) {
        }

        // A download that breaks off leaves no file behind.
        InputStream broken = new InputStream() {
            int sent;
            @Override
            public int read() throws IOException {
                // Ten bytes arrive, then the stream throws, as a dropped connection would.
                if (sent++ < 10) return 'x';
                throw new IOException("connection reset");
            }
        };
        // A copy that fails part way must return null rather than a file.
        assertNull(FileUtil.saveStreamToFile(broken, "bild.png", app));
    }

    @Test
    public void htmlParserKeepsLineBreaksAndValuesAsTheyAre() {
        HtmlParser parser = new HtmlParser(RuntimeEnvironment.getApplication());
        parser.setTemplate("termination.html");
        // The value holds '$' and a backslash, which java.util.regex replacement strings treat as
        // group references and escapes; the assertion requires both to appear verbatim.
        parser.addVariable("injected_content", "Nur CHF 5$ statt 10\\");
        String html = parser.parse();
        // The template's line break between the html and head tags must survive reading the asset.
        assertTrue(html, html.contains("<html>\n<head>"));
        assertTrue(html, html.contains("<div>Nur CHF 5$ statt 10\\</div>"));

        // A block is filled in from its own template, entry by entry.
        parser = new HtmlParser(RuntimeEnvironment.getApplication());
        parser.setTemplate("termination.html");
        // The block fills the same template once per entry; the single entry's "$1" must be
        // inserted literally, not read as a group reference.
        parser.addBlock("injected_content", Collections.singletonList(Collections.singletonMap("injected_content", "$1")), "termination.html");
        html = parser.parse();
        assertTrue(html, html.contains("<div>$1</div>"));
    }

    @Test
    public void notSignedInLogsOut() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ApplicationData data = ApplicationData.getInstance();
        // A current user and a token are both set, the two things isUserLoggedIn needs, as the
        // next test shows.
        data.getUserCache().setCurrentUser(new User(), false);
        data.setXAuthToken("token");
        assertTrue(data.isUserLoggedIn());

        // The returned list is ignored; only the side effects of not_signed_in are checked.
        process(401, "{\"error_key\":\"not_signed_in\"}", activity);

        assertFalse(data.isUserLoggedIn());
        assertNull(data.getUserCache().getCurrentUser());
        // With "x" as default, an empty result comes from a value stored under the key, so the
        // token was overwritten with an empty string.
        assertEquals("", SharedPrefsUtil.getString(activity, "user_xauth_token", "x"));
    }

    @Test
    public void applicationDataInitsOnceAndNeedsUserAndToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationData.init(app);
        try {
            // A second init in the same process throws rather than replacing the instance.
            ApplicationData.init(app);
            fail("second init");
        } catch (ApplicationDataAlreadyInitializedException expected) {
        }
        ApplicationData data = ApplicationData.getInstance();
        data.setXAuthToken("token");
        assertFalse("a token alone is not a login", data.isUserLoggedIn());
        data.getUserCache().setCurrentUser(new User(), false);
        assertTrue(data.isUserLoggedIn());
    }

    /**
     * The fr qualifier makes French the device language, which is the answer while no choice is
     * stored.
     */
    @Test
    @Config(qualifiers = "fr")
    public void languageIsTheStoredChoiceElseTheDevicesOne() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LanguageType.FR, LanguageHelper.getAppLanguage(app));
        // A shortcut stored under LANGUAGE_KEY wins over the device's language.
        SharedPrefsUtil.setString(app, "LANGUAGE_KEY", "it");
        assertEquals(LanguageType.IT, LanguageHelper.getAppLanguage(app));
        // "it" sits at position 2 of the language list, and IT's native name maps back to the
        // shortcut "it".
        assertEquals(2, LanguageHelper.getPositionByShortcut("it"));
        assertEquals("it", LanguageHelper.getShortcutByName(LanguageType.IT.getNativeText()));

        LanguageHelper.setLocale(LanguageType.IT, app);
        // setLocale updates the application's resource configuration, so its first locale is now
        // Italian.
        assertEquals("it", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void barCodeViewShowsTheEncodedImage() {
        BarCodeView view = new BarCodeView(Robolectric.buildActivity(BaseActivity.class).setup().get());
        view.setData("2000123456789");
        // The view is not visible right after setData; the loop idles the main looper for up to 5
        // s until it is, as awaitMain does.
        long end = System.currentTimeMillis() + 5000;
        while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(View.VISIBLE, view.getVisibility());
        ImageView image = (ImageView) view.getChildAt(0);
        // The first child is the ImageView holding the encoded bitmap, which must have a non-zero
        // width.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }
}
