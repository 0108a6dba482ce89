package com.quarero.carnet.vt.app.main.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarero.carnet.stub.backend.BackendServer;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(18480);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signInReturnsToken() throws Exception {
        SignIn4VehicleResponse response = TestSupport.signIn();
        assertTrue(response.isSuccessful());
        assertFalse(response.token.isEmpty());
    }
}
