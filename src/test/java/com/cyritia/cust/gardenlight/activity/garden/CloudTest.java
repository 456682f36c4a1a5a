/*
 * Base class for the account tests. It starts one CloudServer per test class on the port taken
 * from the meshlight.api system property and stops it afterwards. account drives the SDK's Manager
 * through register, an optional code check and an optional login. Each step goes through call,
 * which waits until the callback reports code 0.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import static com.cyritia.cust.gardenlight.TestApp.await;

import com.oe.luckysdk.framework.CBS;
import com.oe.luckysdk.framework.Manager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.function.Consumer;

import cloud.CloudServer;

/** The account screens' tests: the cloud stand-in on the port the pom gives meshlight.api. */
public abstract class CloudTest {
    static final String PW = "secret1";
    static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CloudServer(URI.create(System.getProperty("meshlight.api")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** An active account on the stand-in, made through the SDK; logged in if asked. */
    static void account(String acc, boolean login) {
        call(cb -> Manager.inst().register(acc, PW, cb));
        // An account without an @ must be validated with the check code the server issued before
        // it is active.
        if (!acc.contains("@")) call(cb -> Manager.inst().validateRegister(acc, server.checkCode(acc), cb));
        if (login) call(cb -> Manager.inst().login(acc, PW, cb));
    }

    private static void call(Consumer<CBS.ProcCB1<Integer>> call) {
        // The array lets the callback lambda store the result. It starts at -1 so nothing counts
        // as success until code 0 arrives, and any other code keeps await waiting.
        int[] code = {-1};
        call.accept((c, reason, data) -> code[0] = c);
        await("the cloud", () -> code[0] == 0);
    }

    static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
