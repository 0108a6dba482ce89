/*
 * Signs in against the backend that the rule runs and checks that the reply reports success and
 * carries a non-empty token. The ad fetch test uses the same call to get its token.
 */
package com.quarero.carnet.vt.app.main.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Test
    public void signInReturnsToken() throws Exception {
        SignIn4VehicleResponse response = TestSupport.signIn();
        assertTrue(response.isSuccessful());
        assertFalse(response.token.isEmpty());
    }
}
