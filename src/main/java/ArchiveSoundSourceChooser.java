/**
 * ArchiveSourceChooser for a microphone: asks with action 21 and opens ArchiveSoundListener.
 */
public class ArchiveSoundSourceChooser extends ArchiveSourceChooser {

	private static final long serialVersionUID = 1L;

	public ArchiveSoundSourceChooser(int microphone, String connectString) {
		super(microphone, connectString, 21, "Выбор источника записей микрофона № " + microphone);
	}

	protected void open(int system) {
		new ArchiveSoundListener(connectString, id, system, number);
	}
}
