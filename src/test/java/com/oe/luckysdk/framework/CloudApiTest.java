/*
 * Drives Manager's account and network-sharing calls against a CloudServer on loopback, then
 * checks result codes, saved preferences and the downloaded network. Each call hands a Reply in as
 * its callback and blocks on the Reply's latch until the answer arrives from another thread. Every
 * test goes through Manager.inst(), so each test registers its own account. The last tests cover
 * what NetworkConfig.restore logs and whether HttpApiPool answers a bodiless 204 reply.
 */
package com.oe.luckysdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.oe.luckysdk.utils.HttpApiPool;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import cloud.CloudServer;

/** Manager's account and network calls against the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private static final String PW = "secret1";
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The pom points meshlight.api at a free loopback port for the whole test run.
        String base = System.getProperty("meshlight.api");
        // When meshlight.api is set, its port is reused. Otherwise the server gets port 0, and the
        // port it reports is published as meshlight.api, which the upload test reads back as the
        // base of the QR link.
        server = new CloudServer(base == null ? 0 : URI.create(base).getPort());
        if (base == null) System.setProperty("meshlight.api", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void registerValidateLogin() throws Exception {
        Manager m = Manager.inst();
        String acc = "+86-13800000001";
        // A code of 0 means success. validateRegister needs the check code that the server holds
        // for the account, read back with checkCode.
        assertEquals(0, call(r -> m.register(acc, PW, r)).code);
        assertEquals(0, call(r -> m.validateRegister(acc, server.checkCode(acc), r)).code);
        assertEquals(0, call(r -> m.login(acc, PW, r)).code);
        // After login, the "data" preferences hold the account id and a non-empty account.at
        // value.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        assertEquals(acc, sp.getString("account.id", ""));
        assertFalse(sp.getString("account.at", "").isEmpty());
    }

    @Test
    public void forgetThenNewPassword() throws Exception {
        Manager m = Manager.inst();
        String acc = "forget@example.com";
        assertEquals(0, call(r -> m.register(acc, PW, r)).code);
        assertEquals(0, call(r -> m.forgetAccount(acc, r)).code);
        // updatePsw presents the check code the server holds after forgetAccount, and a login with
        // the new password proves the change took.
        assertEquals(0, call(r -> m.updatePsw(acc, "newpass1", server.checkCode(acc), r)).code);
        assertEquals(0, call(r -> m.login(acc, "newpass1", r)).code);
    }

    @Test
    public void uploadListDownloadDelete() throws Exception {
        Manager m = Manager.inst();
        String acc = "nets@example.com", net = "Garden net";
        assertEquals(0, call(r -> m.register(acc, PW, r)).code);
        assertEquals(0, call(r -> m.login(acc, PW, r)).code);
        // The static flags make createNetwork add a sample group and device so the upload carries
        // content. The finally block resets them so they do not reach later createNetwork calls.
        Manager.createSampleGroup = Manager.createSampleDevice = true;
        try {
            assertTrue(m.createNetwork(net));
        } finally {
            Manager.createSampleGroup = Manager.createSampleDevice = false;
        }
        // Key, devices and groups are captured before upload so the downloaded copy can be
        // compared with them afterwards.
        String netKey = m.getNetworkKey();
        List<String> devices = texts(m.getDevices()), groups = texts(m.getGroups());
        Reply up = call(r -> m.uploadNetwork(acc, PW, net, r));
        assertEquals(0, up.code);
        assertTrue(((String) up.value).startsWith(System.getProperty("meshlight.api") + "/qrCode?body="));
        assertTrue(names(call(r -> m.getNetworkList(acc, PW, r))).contains(net));

        // A fresh copy: move to another network and drop the local one, then download it.
        assertTrue(m.createNetwork("Other net"));
        // Dropping the local copy after switching away forces downloadNetwork to rebuild it from
        // the server, and the rebuilt copy must match the name, key, devices and groups.
        m.removeLocalNetConfig(acc, net);
        assertFalse(m.existLocal(acc, net));
        assertEquals(0, call(r -> m.downloadNetwork(acc, PW, net, r)).code);
        assertEquals(net, m.getCurrNetInfo().network);
        assertEquals(netKey, m.getNetworkKey());
        assertEquals(devices, texts(m.getDevices()));
        assertEquals(groups, texts(m.getGroups()));

        assertEquals(0, call(r -> m.delRemoteNetwork(acc, m.getPasswordSig(), net, r)).code);
        assertFalse(names(call(r -> m.getNetworkList(acc, PW, r))).contains(net));
    }

    @Test
    public void wrongPasswordAndUnknownAccountFail() throws Exception {
        Manager m = Manager.inst();
        String acc = "wrong@example.com";
        assertEquals(0, call(r -> m.register(acc, PW, r)).code);
        Reply wrong = call(r -> m.login(acc, "badpass1", r));
        // A failed login answers code 10 and puts a reason number in value: 210 for a wrong
        // password, 100 for an unknown account.
        assertEquals(10, wrong.code);
        assertEquals(210, wrong.value);
        Reply unknown = call(r -> m.login("nobody@example.com", PW, r));
        assertEquals(10, unknown.code);
        assertEquals(100, unknown.value);
    }

    @Test
    public void restoreLogsNoCredentials() {
        NetworkConfig stored = new NetworkConfig("log@example.com", "pswsig1234", "Logged");
        String json = stored.serialize();
        // Logs are cleared first so only restore's output is checked. Restore must succeed on the
        // serialized form and fail once the name key is renamed, and no log line may contain the
        // password signature or the network key.
        ShadowLog.clear();
        assertTrue(new NetworkConfig("", "", "").restore(json));
        assertFalse(new NetworkConfig("", "", "").restore(json.replace("\"name\"", "\"label\"")));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("pswsig1234") || item.msg.contains(stored.netKey));
    }

    @Test
    public void successWithNoContentIsAnswered() throws Exception {
        // Answers every path with 204 and a length of -1, which in com.sun.net.httpserver means no
        // response body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        empty.start();
        try {
            CountDownLatch done = new CountDownLatch(1);
            AtomicInteger result = new AtomicInteger(-1);
            // The pool's callback must still fire when there is no body, and its last argument
            // must carry the 204 status.
            new HttpApiPool(new String[]{"http://127.0.0.1:" + empty.getAddress().getPort()}).submit(
                    new HttpApiPool.ApiBase.ApiKey(1, "ping", 4), new HashMap<>(),
                    (req, rsp, ret) -> { result.set(ret); done.countDown(); });
            assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            assertEquals(204, result.get());
        } finally {
            empty.stop(0);
        }
    }

    /**
     * Sorting the strings lets lists be compared without depending on their order.
     */
    private static List<String> texts(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(o.toString());
        Collections.sort(out);
        return out;
    }

    /**
     * Asserts that the list call succeeded, then maps its NetworkInfo entries to their network
     * names.
     */
    private static List<String> names(Reply list) {
        assertEquals(0, list.code);
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) list.value) out.add(((Manager.NetworkInfo) o).network);
        return out;
    }

    /** Makes a call and waits for its callback, which comes on a pool thread. */
    private static Reply call(Consumer<Reply> call) throws InterruptedException {
        Reply r = new Reply();
        call.accept(r);
        // A callback that never arrives fails the test after 20 seconds instead of blocking it.
        assertTrue("no answer", r.done.await(20, TimeUnit.SECONDS));
        return r;
    }

    @SuppressWarnings("rawtypes")
    private static final class Reply implements CBS.ProcCB, CBS.ProcCB1 {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int code = -1;
        volatile Object value;

        @Override
        public void Ret(int procCode, String reason) {
            Ret(procCode, reason, null);
        }

        @Override
        public void Ret(int procCode, String reason, Object param1) {
            code = procCode;
            value = param1;
            done.countDown();
        }
    }
}
