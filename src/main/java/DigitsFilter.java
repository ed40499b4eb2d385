/*
 * Rejects any insert or replacement whose new text holds a non-digit; null or empty text passes,
 * so deleting still works.
 */
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Фильтр поля ввода: пропускает только цифры
 */

public class DigitsFilter extends DocumentFilter {

	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		// Insert is a zero-length replace, sharing its check.
		replace(fb, offset, 0, string, attr);
	}

	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null || text.matches("\\d*"))
			super.replace(fb, offset, length, text, attrs);
	}
}
