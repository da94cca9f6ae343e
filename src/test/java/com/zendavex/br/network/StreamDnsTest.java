/*
 * Tests of StreamDnsRepository and StreamDnsManager. A repository built over an OkHttpClient whose
 * interceptor returns a fixed code and body, with no network, lets the JSON parsing of the server
 * list be checked directly. The sync test runs the manager's suspend sync through runBlocking,
 * first against the environment StubEnv starts and then against a failing repository.
 */
package com.zendavex.br.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zendavex.br.data.Prefs;
import com.zendavex.br.data.StreamDnsEntry;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream-DNS list: which servers count as active, their order, and what sync keeps. */
@RunWith(RobolectricTestRunner.class)
public class StreamDnsTest {
    @Before
    public void setUp() {
        StubEnv.start();
    }

    /** A repository whose HTTP call answers code/body (the list's URL is the stand-in's). */
    private static StreamDnsRepository answering(int code, String body) {
        // The interceptor answers every request itself, so the request URL never matters. message
        // is set because Response.Builder requires one.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                .body(ResponseBody.create(body, MediaType.get("application/json"))).build()).build();
        return new StreamDnsRepository(http, new Gson());
    }

    private static List<String> urls(String body) {
        return answering(200, body).fetchDnsList().stream().map(StreamDnsEntry::getUrl).collect(Collectors.toList());
    }

    @Test
    public void keepsActiveServersWithUrlSortedByOrder() {
        assertEquals(Arrays.asList("http://a", "http://b", "http://c"), urls("{\"success\":\"1\",\"servers\":["
                + "{\"url\":\"http://c\"},"
                + "{\"dns\":\"http://b/\",\"ordem\":2,\"status\":\"1\",\"ativo\":true},"
                + "{\"url\":\"http://off\",\"order\":0,\"status\":1,\"active\":0},"
                + "{\"server_dns\":\"http://x\",\"order\":0,\"status\":\"inativo\"},"
                + "{\"nome\":\"sem url\",\"order\":0},"
                + "{\"url\":\"http://a\",\"prioridade\":\"1\"}]}"));
        // A bare top-level array is accepted as the list.
        assertEquals(Arrays.asList("http://r"), urls("[{\"url\":\"http://r\",\"status\":1}]"));
        // An empty servers object falls back to the urls array.
        assertEquals(Arrays.asList("http://u"), urls("{\"servers\":{},\"urls\":[{\"url\":\"http://u\"}]}"));
        // success false empties the result even when servers are listed.
        assertTrue(urls("{\"success\":false,\"servers\":[{\"url\":\"http://a\"}]}").isEmpty());
        // An unparsable body gives an empty list, not null.
        assertTrue(urls("não é json").isEmpty());
        // HTTP errors give null, which tells a failed fetch apart from an empty list.
        assertNull(answering(500, "").fetchDnsList());
        assertNull(answering(503, "erro").fetchDnsList());
    }

    @Test
    public void syncStoresTheStandInListAndAFailureWipesIt() throws Exception {
        Prefs prefs = AppFixture.prefs();
        assertTrue(sync(new StreamDnsManager(prefs, new StreamDnsRepository())));
        // The stand-in's two active entries both point at the IPTV stand-in; the inactive one is gone.
        assertEquals(Arrays.asList(StubEnv.start().iptvBase().replaceAll("/+$", "")), prefs.getStreamDnsUrls());

        assertFalse(sync(new StreamDnsManager(prefs, answering(500, ""))));
        // A failed sync returns false and clears the stored URLs instead of keeping the earlier
        // list.
        assertTrue(prefs.getStreamDnsUrls().isEmpty());
    }

    private static boolean sync(StreamDnsManager m) throws InterruptedException {
        // runBlocking bridges the Kotlin suspend call: the lambda passes its Continuation as
        // sync's last argument, and true is passed through as given.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> m.sync(true, cont));
    }
}
