import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.swing.filechooser.FileFilter;

/**
 * Обобщенный фильтр файлов для использования совместно с JFileChooser
 * Позволяет задавать список расширений через конструктор либо метод
 * addExtension(). Расширение задается без точки, например 'gif'.
 * Директории показываются всегда; из файлов с расширением jar показывается
 * только TyphoonWeb.jar, с расширением exe - только MyWebServer.exe.
 * <br><br>
 * Пример использования:
 * <pre><code>
 *     SimpleFileFilter saveFilterFilter = new SimpleFileFilter();
 *     saveFilterFilter.addExtension("jpg");
 *     saveFilterFilter.addExtension("gif");
 *     saveFilterFilter.addExtension("png");
 *     saveFilterFilter.setDescription("Image Filter");
 *     fileSaveDialog.setFileFilter(saveFilterFilter);
 *
 *     SimpleFileFilter openFilterFilter = new SimpleFileFilter("jpg");
 *     openFilterFilter.addExtension("gif");
 *     openFilterFilter.addExtension("png");
 *     openFilterFilter.setDescription("Image Filter");
 *     fileOpenDialog.setFileFilter(openFilterFilter); 
 * </code></pre>
 * Можно также передать массив строчек в конструктор.
 * <pre><code>
 *     String[] okFileExt = new String[] {"jpg","png","gif"};
 *     SimpleFileFilter filter = new SimpleFileFilter(okFileExt);
 * </code></pre>
 * В конструкторе Вы можете задать описание фильтра,  которое будет 
 * отображаться в {@link JFileChooser} когда файловое меню будит раскрыто.
 * Программа выведет список расширений если описание фильтра установлено в NULL.
 * <pre><code>
 *     // Create a filter with a description
 *     SimpleFileFilter filter = new SimpleFileFilter(new String[] {"gif", "jpg"}, "GIF and JPEG Images");
 *     chooser.addChoosableFileFilter(filter);
 *     // Alternatively, you could use this constructor with a single extension and description
 *     filter = new SimpleFileFilter("gif", "GIF images");
 *     chooser.addChoosableFileFilter(filter);
 * </code></pre>
 */


public class SimpleFileFilter extends FileFilter {

    /**
     * Keys are lower-cased extensions. The value only marks presence, so lookups compare get()
     * with null. Hashtable keeps no order, so the extension list in the description follows hash
     * order, not the order of adding.
     */
    private Hashtable filters = null;
    private String description = "";
    /**
     * Cached result of getDescription(). An empty string means "rebuild on next call", so every
     * setter that changes the shown text resets it to "".
     */
    private String fullDescription = "";
    private boolean useExtensionsInDescription = true;

    /**
     * Создание файлового фильтра. Если к фильтру не будет добавлено расширение,
     * то метод {@link #accept} будет возвращать {@code false} для всех файлов,
     * кроме директорий.
     */
    public SimpleFileFilter() {
	this.filters = new Hashtable();
    }

    /**
     * Создание файлового фильтра для указанного расширения файлов.
     * Пример: конструктор SimpleFileFilter("jpg") покажет файлы
     * типа "family.jpg", но не покажет "family.gif" или "familyjpg".
     *
     * @param extension Расширение файлов
     */
    public SimpleFileFilter(String extension) {
	this(extension,null);
    }

    /**
     * Создание файлового фильтра, который отображает указанные расширения
     * файлов. Пример: конструктор SimpleFileFilter("jpg", "JPEG Images")
     * будет отображать "family.jpg", но не будет "family.gif" или
     * "familyjpg". Описание файлов ("JPEG Images") отображается в окне JFileChooser
     * вместе со списком расширений файлов. 
     *
     * @param extension Расширение файлов
     * @param description Описание фильтра. Установите <code>null</code> для
     *                    использования только списка расширений
     */
    public SimpleFileFilter(String extension,String description) {
	// A null extension makes toLowerCase throw inside addExtension. The catch swallows that, so
	// the filter is built with no extensions and accepts only directories. A null description
	// becomes "" in setDescription.
	this();
	try {
            this.addExtension(extension);
	} catch (NullPointerException e) {}
	try {
            this.setDescription(description);
	} catch (NullPointerException e) {}
    }

    /**
     * Создание файлового фильтра, который отображает указанные расширения
     * файлов. Пример: конструктор SimpleFileFilter(new String[] {"gif", "jpg"}) 
     * покажет "family.jpg" и "family.gif", но не "family.html". Для вывода 
     * использует список расширений.
     * 
     * @param filters указанные расширения для отображения
     */
    public SimpleFileFilter(String[] filters) {
	this(filters,null);
    }

    /**
     * Создание файлового фильтра, который отображает указанные расширения
     * файлов. Пример: конструктор SimpleFileFilter(new String[] {"gif", "jpg"}) 
     * покажет "family.jpg" и "family.gif", но не "family.html".
     *
     * @param filters Указанные расширения для отображения
     * @param description Описание фильтра. Установите <code>null</code> для
     *                    использования только списка расширений
     */
    public SimpleFileFilter(String[] filters,String description) {
	this();
	// Unlike the single-extension constructor, a null array or a null element throws
	// NullPointerException out of this constructor.
	for (int i = 0; i < filters.length; i++) {
            // add filters one by one
            this.addExtension(filters[i]);
	}
	try {
            this.setDescription(description);
	} catch (NullPointerException e) {}
    }
    
    /**
     * Возвращает TRUE или FALSE, в зависимости от того, показать или скрыть
     * текущий файл. Показываются директории и файлы, расширение которых
     * есть в списке фильтра (для jar и exe - только файлы программы).
     */
    public boolean accept(File f) {	
        // A null File throws at isDirectory and reaches the catch, which returns false.
        try {
            if (f.isDirectory()) {
		return true; // всегда показ директорий. Пользователь должен знать где находится
            }
            // если расширения файла нет в списке, то он не показывается
            // в диалоговом окне
            String extension = getExtension(f);
            // getExtension returns null for names without an extension. Hashtable.get(null) throws
            // NullPointerException, and the catch turns that into false, so such files are always
            // hidden.
            if (filters.get(extension) == null) {
                return false; // не будет документа в списке
            }
	    // из jar и exe допускаются только конкретные файлы
	    if (extension.equalsIgnoreCase("jar")) {
		if (f.getName().equalsIgnoreCase("TyphoonWeb.jar"))
		    return true;
		return false;
	    }
	    if (extension.equalsIgnoreCase("exe")) {
		if (f.getName().equalsIgnoreCase("MyWebServer.exe"))
		    return true;
		return false;
	    }
	    // остальные расширения из списка показываются
            return true; 
	} catch (NullPointerException e) {
            return false;
	}
    }
    
    /**
     * Возвращает расширение файла в нижнем регистре или null, если его нет.
     * Пример: метод для файла  "document.jpg" выведет строку "jpg"
     *
     * @return расширение файла типа "jpg"
     */
    public String getExtension(File f) {
	try {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // i > 0 rejects names that begin with the only dot, so ".profile" has no extension. i
            // < length - 1 rejects a trailing dot, as in "file.". Example: "a.tar.GZ" gives "gz",
            // only the part after the last dot.
            if ((i > 0) && (i < (filename.length() - 1))) {
                return filename.substring(i + 1).toLowerCase();
            }
            return null;
	} catch (NullPointerException e) {
            return null;
	}
    }
    
    /**
     * Добавляет расширение файла в список фильтра.
     * Пример: указание String("txt") сделает список отображения файлов
     * для расширения .txt. Регистр не важен, поскольку расширение
     * преобразуется к нижнему регистру.
     *
     * @param extension Расширение для отображения файла
     */
    public void addExtension(String extension) {
        // Detects a null table by calling a method and catching the exception. Every constructor
        // creates the table first, so this branch matters only when filters is null.
        try { // создает хеш если он не существует.
            this.filters.isEmpty();
	} catch (NullPointerException e) {
            this.filters = new Hashtable(5);
	}
	// Only the key matters; the value is this filter. Adding the same extension twice, in any
	// case, keeps one key. A null extension throws here.
	this.filters.put(extension.toLowerCase(),this);
        // Drops the cached description so the new extension appears in the list.
        fullDescription = "";
    }

    /**
     * Возвращает описание указанных файлов
     * Это или подсказка или список расширений
     *
     * @return строка описания фильтра
     */
    public String getDescription() {
	if (fullDescription.length() == 0) {
            // A non-empty description is shown alone only when the extension list is turned off.
            // An empty description always yields the bare list.
            if ((this.description.length() != 0) &&
                (this.isExtensionListInDescription() == false)) {
		fullDescription = description;
            } else {
		// Example: description "Images" with jpg and png gives "Images (.jpg, .png)", in hash
		// order. With no description the result is "(.jpg, .png)".
		fullDescription = (description.length() == 0 ? "(":description + " (");
		// создает список расширений для детального описания
		Enumeration extensions = filters.keys();
                try {
                    fullDescription += "." + (String)extensions.nextElement();
                    while (extensions.hasMoreElements()) {
                        fullDescription += ", ." + (String)extensions.nextElement();
                    }
                } catch (NullPointerException | NoSuchElementException e) {}
                fullDescription += ")";
            }
        }
        return fullDescription;
    }

    /**
     * Устанавливает описание для фильтра фалов. Пример: работа класса на
     * страницах html: "HTML Documents"
     */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        fullDescription = "";
    }

    /**
     * Определяет, выводится ли список расширений в описании. В случае TRUE
     * к описанию фильтра добавляется список расширений, иначе выводится
     * только заданное описание фильтра.
     *
     * @param b TRUE если нужно выводить расширение файла в описании
     */
    public void setExtensionListInDescription(boolean b) {
        useExtensionsInDescription = b;
        fullDescription = "";
    }

    /**
     * Возвращает состояние показа расширения файлов в списке.
     * @return TRUE если расширение файла выводится в описании
     */
    public boolean isExtensionListInDescription() {
        return useExtensionsInDescription;
    }
}
