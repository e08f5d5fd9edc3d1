/*
 * Checks SupabaseClient against the local server started by the Host rule: an offline check that
 * fails before any request, token renewal once the stored expiry has passed, and a refused token
 * whose server message reaches the caller. The test edits the SecureTokenStore directly between
 * calls.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupabaseClientTest {
    @Rule
    public final TestSupport.Host host = new TestSupport.Host();

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws IllegalStateException with exactly this message; the
     * AssertionError from fail is not caught, and any other exception propagates.
     */
    private static void assertFails(String message, Call call) throws Exception {
        try {
            call.run();
            fail("call succeeded");
        } catch (IllegalStateException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void offlineFailsAtOnceExpiredTokenIsRenewedAndRefusedTokenShowsServerMessage() throws Exception {
        host.startStub();
        SecureTokenStore tokens = new SecureTokenStore(RuntimeEnvironment.getApplication());
        SupabaseClient client = new SupabaseClient(tokens);
        boolean[] online = {false};
        client.setOnlineProvider(() -> online[0]);
        assertFails("Offline", () -> client.signIn("assessor@example.com", "field-pass-1"));

        online[0] = true;
        client.signIn("assessor@example.com", "field-pass-1");
        String expired = tokens.accessToken();
        // An expiry of 1 lies far in the past, so the next load has to renew the access token
        // before it succeeds.
        tokens.save(expired, tokens.refreshToken(), 1L, null);
        assertEquals(2, client.loadMathewsProjects().size());
        assertNotEquals(expired, tokens.accessToken());
        assertEquals("user-assessor-1", client.currentUserId());

        // A far-future expiry keeps the token from being treated as expired, so the refusal comes
        // from the server.
        tokens.save("forged", tokens.refreshToken(), Long.MAX_VALUE / 2, null);
        assertFails("Invalid or expired JWT", client::loadMathewsProjects);
    }
}
