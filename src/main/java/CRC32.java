import java.util.zip.Checksum;

/**
 * Class to compute the CRC-32 of a data stream.
 */
public class CRC32 implements Checksum {

	/**
	* Константа, используемая для генерации CRC таблицы
	* (полином в обратном порядке бит):
	*
	*          x32 + x26 + x23 + x22 + x16 + x12 + x11 + x10 +
	*            x8  + x7  + x5  + x4  + x2  + x1  + 1
	*
	* Младший значащий бит обрабатывается первым,
	* поэтому для накопления crc достаточно 32 бит.
	*/
	private static final long CRCPOLY = 0xEDB88320L;

	/**
	* Сгенерированная таблица crc. Список из 256 longs индексированные по байту.
	*/
	private static long crctable[];

	/**
	* Накопительная контрольная сумма входящих данных,
	* возвращаемая [getValue()].
	*/
	private long crc;

	/**
	* Построение таблицы crc.
	*/

	private static void buildCRCTable() {
		crctable = new long[256];
		for (int i = 0; i < 256; i++) {
			long r = i;
			for (int j = 8; j > 0; j--) {
				if ((r & 1) != 0) {
					r = (r >> 1) ^ CRC32.CRCPOLY;
				}else {
					r >>= 1;
				}
			}
			crctable[i] = r;
		}
	}

	/**
	* Конструктор.  Создается новый crc.
	*/
	public CRC32 () {
		CRC32.buildCRCTable();
		this.crc = 0;
	}

	/**
	* Обновление crc, используя один байт.
	* Используются только младшие 8 бит значения.
	* @param b значение
	*/
	public void update(int b) {
		this.crc = CRC32.crctable[(int)this.crc & 0xff ^ b & 0xff] ^
		this.crc >> 8;
	}

	/**
	* Обновление crc, используя массив.
	* @param b 		массив.
	* @param off 	смещение начала данных в массиве.
	* @param len 	длина данных, которые мы читаем.
	*/
	public void update(byte b[], int off, int len) {
		for (int i = 0; i < len; i++) {
			this.crc = CRC32.crctable[(int)this.crc & 0xff ^ b[off + i] & 0xff] ^ this.crc >> 8;
		}
	}

	/**
	* Return CRC.
	* @return the crc.
	*/
	public long getValue() {
		return this.crc & 0xffffffffL;
	}

	/**
	* Обнуление контрольной суммы.
	*/
	public void reset() {
		this.crc = 0;
	}

}
