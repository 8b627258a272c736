package com.elsanor;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose tests talk to the backend replacement: AppHost starts it before them and stops it after. */
public abstract class BackendTest {

    @BeforeClass
    public static void startBackend() throws IOException {
        AppHost.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AppHost.stopBackend();
    }
}
