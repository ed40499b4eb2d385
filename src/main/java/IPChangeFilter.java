/*
 * Builds the field's whole text as it would be after each edit and applies the edit only if that
 * text is up to four dot-separated groups of zero to three digits.
 */
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Фильтр поля IP-адреса: цифры и точки, не более 4 групп по 3 цифры
 */

public class IPChangeFilter extends DocumentFilter {

	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, string, attr);
	}

	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		String s = fb.getDocument().getText(0, fb.getDocument().getLength());
		s = s.substring(0, offset) + (text == null ? "" : text) + s.substring(offset + length);
		// "1..2" passes, since groups may be empty.
		if (s.matches("\\d{0,3}(\\.\\d{0,3}){0,3}"))
			super.replace(fb, offset, length, text, attrs);
	}
}
