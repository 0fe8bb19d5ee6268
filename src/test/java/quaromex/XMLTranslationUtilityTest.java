/*
 * Tests XMLTranslationUtility.translate. It checks that the output file is written into the given
 * folder with and without stylesheet parameters, that a missing input throws and leaves no file
 * behind, that parallel calls keep their own parameters, and that no file stays open after return.
 * Every test writes into a fresh temporary folder.
 */
package quaromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translates the example's order.xml with its order.xsl. */
public class XMLTranslationUtilityTest {

	/**
	 * JUnit needs the rule as a public field. It makes a new folder before each test and deletes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String translated(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void writesTheTransformedFileWithParameters() throws Exception {
		XMLTranslationUtility util = new XMLTranslationUtility();
		String out = dir.getRoot().getPath();
		util.translate(new File("example/order.xml"), out, "example/order.xsl", "plain.html");
		util.translate(new File("example/order.xml"), out, "example/order.xsl", "titled.html",
				Collections.<String, Object>singletonMap("title", "Order for Ann"));
		// Without parameters the heading is expected to read Order. With the title parameter the
		// heading must show the given value instead.
		assertTrue(translated("plain.html"), translated("plain.html").contains("<h1>Order</h1>"));
		assertTrue(translated("plain.html").contains("<li>2 x pear</li>"));
		assertTrue(translated("titled.html"), translated("titled.html").contains("<h1>Order for Ann</h1>"));
	}

	@Test
	public void missingInputFileThrows() throws Exception {
		try {
			new XMLTranslationUtility().translate(new File("example/none.xml"), dir.getRoot().getPath(),
					"example/order.xsl", "none.html");
			fail("a missing input file must throw");
		} catch (Exception e) {
			// The FileNotFoundException is expected as the cause, wrapped by translate.
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		// An empty folder shows that no partial output file was created before the input failed.
		assertEquals(0, dir.getRoot().list().length);
	}

	@Test
	public void concurrentCallsKeepTheirOwnParameters() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<?>> calls = new ArrayList<Future<?>>();
		// 200 translations run on 4 threads, each with its own instance and its own title. A title
		// showing up in another call's file would mean parameters leak between calls.
		for (int i = 0; i < 200; i++) {
			final String name = "order" + i;
			calls.add(pool.submit(() -> {
				new XMLTranslationUtility().translate(new File("example/order.xml"), dir.getRoot().getPath(),
						"example/order.xsl", name + ".html", Collections.<String, Object>singletonMap("title", name));
				return null;
			}));
		}
		for (Future<?> call : calls) {
			// get() rethrows any failure inside a task as an ExecutionException, so a failed
			// translation fails the test.
			call.get();
		}
		pool.shutdown();
		for (int i = 0; i < 200; i++) {
			assertTrue(translated("order" + i + ".html").contains("<h1>order" + i + "</h1>"));
		}
	}

	@Test
	public void closesItsFilesWhenItReturns() throws Exception {
		new XMLTranslationUtility().translate(new File("example/order.xml"), dir.getRoot().getPath(),
				"example/order.xsl", "closed.html");
		// On Linux, /proc/self/fd lists this JVM's open descriptors. getCanonicalPath resolves
		// each link to its file, so an input or output file still open after return fails the
		// test.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.getCanonicalPath();
			assertFalse(target, target.endsWith("closed.html") || target.endsWith("order.xml"));
		}
	}
}
