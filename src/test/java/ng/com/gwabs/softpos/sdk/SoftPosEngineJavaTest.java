/*
 * The Java entry point of the headless engine: a Java partner initializes the engine with a
 * licence the stand-in refuses, injects its RSA card key and reads a card through
 * SoftPosEngineJava.readCard; its listener receives TERMINAL_BLOCKED with the caller's reference.
 */
package ng.com.gwabs.softpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.license.RefusingLicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SoftPosEngineJavaTest {

    private final RefusingLicenseServer server = new RefusingLicenseServer(0);

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        server.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // SoftPosEngine.INSTANCE is process-wide and its shutdown completes through a callback, so
        // tearDown pumps the main looper until it fires before stopping the server.
        SoftPosEngine.INSTANCE.shutdown(complete -> done.set(true));
        awaitMain(done::get);
        server.stop();
    }

    @Test
    public void javaReadCardReportsTheLicenceRefusal() throws Exception {
        HeadlessConfig config = new HeadlessConfig(Environment.SANDBOX, null, Collections.emptySet(),
                Collections.emptySet(), new SoftPosTheme(), 2500, null,
                new LicenseConfig("TEST-KEY-REFUSED-0001", server.getBaseUrl()));
        SoftPosEngine.INSTANCE.initialize(RuntimeEnvironment.getApplication(), config);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // A fresh RSA-2048 key pair is made per test, and only its encoded public key is injected.
        SoftPosEngine.INSTANCE.injectCardKey(
                new CardKeyInjection.RsaPublicKey("partner-rsa-1", rsa.generateKeyPair().getPublic().getEncoded(), false));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CardReadRequest request = new CardReadRequest("REF-J001", 150_000L, "566", TxnType.PURCHASE,
                AccountType.DEFAULT, "000000", false, null, null, Collections.emptyMap());
        AtomicReference<CardReadResult> result = new AtomicReference<>();
        // Java callers pass an anonymous CardReadListener; events are ignored and only the result
        // is kept.
        SoftPosEngineJava.readCard(activity, request, new CardReadListener() {
            @Override
            public void onEvent(CardReadEvent event) {
            }

            @Override
            public void onResult(CardReadResult r) {
                result.set(r);
            }
        });
        // The result arrives through the main looper, so the test idles it until the listener has
        // stored one.
        awaitMain(() -> result.get() != null);

        assertTrue(result.get() instanceof CardReadResult.Error);
        CardReadResult.Error error = (CardReadResult.Error) result.get();
        assertEquals("REF-J001", error.getReference());
        // The error echoes the request's reference and reports TERMINAL_BLOCKED for the refused
        // licence.
        assertEquals(ErrorCode.TERMINAL_BLOCKED, error.getCode());
    }

    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // 10_000_000_000 ns puts a 10 s limit on background work.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Under Robolectric, tasks posted to the main looper run only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a result that arrived during the
            // last idle still passes.
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads post their callbacks between idles.
            Thread.sleep(10);
        }
    }
}
