/*
 * Checks two DocumentFilters by inserting text into a PlainDocument piece by piece and comparing
 * what the document keeps.
 */
import static org.junit.Assert.assertEquals;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.junit.Test;

public class FiltersTest {

	/**
	 * Each part is inserted at the current end, as typing appends, so the filter sees exactly one
	 * insertion per part.
	 */
	private static String type(DocumentFilter filter, String... parts) throws BadLocationException {
		AbstractDocument doc = new PlainDocument();
		doc.setDocumentFilter(filter);
		for (String part : parts)
			doc.insertString(doc.getLength(), part, null);
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void daysFieldTakesDigitsOnly() throws Exception {
		// The whole "-1" is refused, not just its sign: had the "1" been kept, the result would
		// end in "15".
		assertEquals("305", type(new DigitsFilter(), "30", "x", "-1", "5"));
	}

	@Test
	public void addressFieldTakesFourGroupsOfThreeDigits() throws Exception {
		assertEquals("192.168.0.1", type(new IPChangeFilter(), "192.168.0.1", ".5", "a", "234"));
		// "4" would make the first group four digits long, so it is refused, while the following
		// "." still opens the next group.
		assertEquals("123.", type(new IPChangeFilter(), "123", "4", "."));
	}
}
