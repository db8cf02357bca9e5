package com.pellavio.app.clubok;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void freshInstallReachesVerifyNumber() {
        Activity landing = launch();
        Activity next = follow(landing);
        assertEquals(Verify_Number.class, next.getClass());
    }
}
