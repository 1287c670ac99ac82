// Stand-in replacement for the shop's web API, used by the tests and the start command:
// this JUnit listener starts the stub server once, on http.proxyPort, when the test run starts.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		StubServer.start(Integer.getInteger("http.proxyPort", 18080));
	}
}
