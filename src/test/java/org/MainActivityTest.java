package org;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aRootCommandReturnsItsOutput() {
        assertEquals("root\n  ebox", MainActivity.adbcommand("id -un; echo '  ebox  '"));
    }

    @Test
    public void errorLinesFollowTheOutput() {
        assertEquals("out\n[ERR] first\n[ERR] second",
                MainActivity.adbcommand("echo first >&2; echo out; echo second >&2"));
    }
}
