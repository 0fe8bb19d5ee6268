package quaromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translates the example's order.xml with its order.xsl. */
public class XMLTranslationUtilityTest {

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
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		assertEquals(0, dir.getRoot().list().length);
	}
}
