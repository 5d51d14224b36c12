package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * One game for the whole run, so the order matters: Quit ends the MIDlet and runs last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartTest.class, PakReaderTest.class, TextTest.class, PlayTest.class, QuitTest.class })
public class AllTests {
}
