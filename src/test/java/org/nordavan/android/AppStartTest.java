/*
 * Runs AppStart in a separate JVM on the test class path, with java.library.path taken from the
 * native.dir property and preinstrumented jars off, and expects exit code 109 within five minutes.
 * A child process is needed because the expected ending terminates the whole process.
 */
package org.nordavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class AppStartTest {
    /** The start as README gives it: the integrity gate refuses and ends the process (109). */
    @Test
    public void startEndsInTheIntegrityGuardsTermination() throws Exception {
        Process start = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("native.dir"),
                "-cp", System.getProperty("surefire.test.class.path"),
                JUnitCore.class.getName(), AppStart.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        assertTrue(start.waitFor(5, TimeUnit.MINUTES));
        assertEquals(109, start.exitValue());
    }
}
