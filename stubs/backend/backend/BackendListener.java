// Backend stand-in (the real backend can't be had): started for the tests by this JUnit listener (pom.xml, surefire).
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.net.BindException;

/** Starts the backend stand-in once per test JVM, outside Robolectric's sandbox. */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        try {
            Backend.start();
        } catch (BindException e) {
            // another test run on this machine has it running already; the tests talk to that one
            System.out.println("[backend stand-in] ports 80/443 in use, using the stand-in already running: " + e.getMessage());
        }
    }
}
