/*
 * Plays back archived microphone audio fetched from a server, and can save what is heard to a WAV
 * file. Each button press or timer tick sets an action code and calls startSockThread. That method
 * opens a new ProxySocket, sends ID, System, Number, Time and Action header lines, and starts a
 * socket thread that loops in socketReceive, handing each received block to parseData. parseData
 * reads the little-endian packet header, opens a SourceDataLine when the audio format changes, and
 * puts the samples into a 32-slot ring of buffers that a separate playback thread writes into the
 * line. A 100 ms Swing timer pauses or resumes the server stream according to how many buffers are
 * queued.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerDateModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//GUI прослушивания архивных записей микрофона
//Поддерживается запись звука в файл(формат WAV)
public class ArchiveSoundListener extends JFrame implements ActionListener, Runnable, ChangeListener
{
    //Кнопки управления бар-панели
    private JButton rewind;//В начало
    private JButton backStep;//Назад
    private JButton stop;//Стоп
    private JButton play;//Пуск
    private JButton forwardStep;//Вперёд
    private JButton fastForward;//В конец
    private JButton search;//Поиск
    private JButton rec;//Запись аудио
    private JSlider volume;//Громкость
    private JSpinner spin;//Дата/время

    /**
     * Serves two roles. createDateTimePicker uses it for the spinner bounds and leaves it at the
     * start time. parseData then sets it to the time of each accepted packet, which filters
     * repeated packets and becomes the Time that startSockThread sends for every action except 29.
     */
    private Calendar calendar;//Объект календаря

    private long id;//ID объекта микрофона
    private int systemNumber;//Номер системы АСВП
    private int micNum;//Номер микрофона
    /**
     * Action code sent to the server on the next startSockThread call. The buttons, the timer and
     * the window listener set it just before each call, and parseData reads it to decide whether
     * one packet ends the request.
     */
    private int action;//Действие
    private String connectString;//ip сервера через прокси
    /**
     * Indexed by the same slot as byteBuffer, so playSound can show in the title the time of the
     * buffer it is playing.
     */
    private String[] timeStrings = new String[maxBufCount];//Массив строк времени получаемых буферов

    private ProxySocket s;//Экземпляр прокси-сокета
    /**
     * Checked by socketReceive before each read; stopSockThread sets it so the socket thread ends
     * after its current parseData.
     */
    private boolean sockThreadStop;//Признак остановки серверного потока
    private boolean recState;//Признак записи аудио
    /**
     * volatile because playSound reads it on the playback thread while stopSoundThread writes it
     * from other threads.
     */
    private volatile boolean stopSound;//Признак остановки воспроизведения
    private Thread sockThread;//Поток работы с сервером
    private Thread soundThread;//Поток воспроизведения

    //Параметры звукового потока
    private int channels = 0;
    /**
     * Together with channels, the format the current line was opened with. stopSoundThread sets
     * all three back to zero, so the next packet carrying audio reopens the line.
     */
    private int sampleSizeInBits = 0;
    private float sampleRate = 0;
    
    //Звуковая линия
    private SourceDataLine sdl;
    //Параметры работы звуковой нити
    private AtomicInteger buffersCount = new AtomicInteger(0);
    /**
     * Next slot parseData fills, wrapping from 31 to 0. buffersCount is incremented by the socket
     * thread in parseData, decremented by the playback thread and read by the timer on the Swing
     * thread.
     */
    private int bufferToFill = 0;

    /**
     * Incremented after each successful start and decremented in stopSockThread only when close
     * returns normally.
     */
    private int sockCount = 0;//Кол-во созданных серверных потоков

    /**
     * The timer pauses the stream above 16 queued buffers (half) and resumes it below 8 (a
     * quarter).
     */
    private static final int maxBufCount = 32;//Максимальное количество звуковых буферов в очереди
    //Звуковые буферы
    private ByteBuffer[] byteBuffer = new ByteBuffer[maxBufCount];

    /**
     * MASTER_GAIN of the current line, in decibels, so slider values from -10 to 6 are used as
     * gain directly.
     */
    private FloatControl volumeControl;//Звуковой контроллер

    /**
     * Not started here; play and record start it, and parseData stops it when a final packet
     * arrives.
     */
    private Timer timer;//Таймер для контроля очереди воспроизведения

    //Для записи аудио
    private ByteArrayOutputStream recBuffer;//Поток записи принимаемых данных
    private String filePath;//Путь к файлу записи

    //Конструктор, вызываемый из главного окна
    public ArchiveSoundListener(String connectString, long id, int systemNumber, int micNum)
    {
        this.id = id;
        this.systemNumber = systemNumber;
        this.micNum = micNum;
        this.connectString = connectString;

        // windowOpened starts the first request from the spinner's time, and windowClosing sends
        // the server the end request.
        addWindowListener(new CustomWindowListener(this));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setLocationRelativeTo(getParent());

        setTitle("Прослушивание записей микрофона № "+micNum);

        setSize(460, 70);
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setResizable(false);

        add(createDateTimePicker());

        Dimension d = new Dimension(40, 30);
        search = new JButton(new ImageIcon(getClass().getResource("/images/Archive_Search.gif")));
        search.setMinimumSize(d);
        search.setMaximumSize(d);
        search.setPreferredSize(d);
        search.setSize(d);
        search.addActionListener(this);
        add(search);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        createButtons(toolBar);
        add(toolBar);

        // The slider starts at the middle of its range, -2; stateChanged and parseData pass its
        // value to the line's gain control.
        volume = new JSlider(-10, 6);
        volume.setToolTipText("Громкость");
        d = new Dimension(80, 30);
        volume.setPreferredSize(d);
        volume.addChangeListener(this);
        add(volume);

        setVisible(true);

        // Fires every 100 ms with this frame as listener, so its ticks reach actionPerformed with
        // the timer as source.
        timer = new Timer(100,this);//Таймер
    }
    //Создание кнопок
    private void createButtons(JToolBar bar)
    {
        // Each button gets the same fixed 23x23 size and this frame as listener; actionPerformed
        // tells the buttons apart by object identity.
        Dimension d = new Dimension(23, 23);

        try
        {
            rewind = new JButton(new ImageIcon(getClass().getResource("/images/Archive_L2.gif")));
            rewind.setToolTipText("Перемотать в начало");
            rewind.setMinimumSize(d);
            rewind.setMaximumSize(d);
            rewind.setPreferredSize(d);
            rewind.addActionListener(this);
            bar.add(rewind);

            backStep = new JButton(new ImageIcon(getClass().getResource("/images/Archive_L1.gif")));
            backStep.setToolTipText("Один кадр назад");
            backStep.addActionListener(this);
            backStep.setMinimumSize(d);
            backStep.setMaximumSize(d);
            backStep.setPreferredSize(d);
            bar.add(backStep);

            stop = new JButton(new ImageIcon(getClass().getResource("/images/Archive_S.gif")));
            stop.setToolTipText("Стоп");
            stop.addActionListener(this);
            stop.setMinimumSize(d);
            stop.setMaximumSize(d);
            stop.setPreferredSize(d);
            bar.add(stop);

            play = new JButton(new ImageIcon(getClass().getResource("/images/Archive_R.gif")));
            play.setToolTipText("Воспроизведение");
            play.addActionListener(this);
            play.setMinimumSize(d);
            play.setMaximumSize(d);
            play.setPreferredSize(d);
            bar.add(play);

            forwardStep = new JButton(new ImageIcon(getClass().getResource("/images/Archive_R1.gif")));
            forwardStep.setToolTipText("Один кадр вперед");
            forwardStep.addActionListener(this);
            forwardStep.setMinimumSize(d);
            forwardStep.setMaximumSize(d);
            forwardStep.setPreferredSize(d);
            bar.add(forwardStep);

            fastForward = new JButton(new ImageIcon(getClass().getResource("/images/Archive_R2.gif")));
            fastForward.setToolTipText("Перемотать в конец");
            fastForward.addActionListener(this);
            fastForward.setMinimumSize(d);
            fastForward.setMaximumSize(d);
            fastForward.setPreferredSize(d);
            bar.add(fastForward);

            rec = new JButton(new ImageIcon(getClass().getResource("/images/Rec_Up.gif")));
            rec.setToolTipText("Запись аудио");
            rec.addActionListener(this);
            rec.setMinimumSize(d);
            rec.setMaximumSize(d);
            rec.setPreferredSize(d);
            bar.add(rec);
        }
        catch(Exception e){}
    }

    //Создание элемента выбора даты/времени
    private JSpinner createDateTimePicker()
    {
        Dimension d = new Dimension(140, 30);

        calendar = Calendar.getInstance();//получение экземпляра календаря
        Date initDate = calendar.getTime();//получение текущей даты из календаря

        //Вычисление границ выбора даты
        calendar.add(Calendar.YEAR, -100);
        // Moving back 100 years and then forward 200 gives bounds 100 years either side of the
        // current time.
        Date earliestDate = calendar.getTime();
        calendar.add(Calendar.YEAR, 200);
        Date latestDate = calendar.getTime();

        // The arrow keys change the seconds unless another field is selected in the editor.
        spin = new JSpinner(new SpinnerDateModel(initDate, earliestDate, latestDate, Calendar.SECOND));
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spin,"dd.MM.yyyy HH:mm:ss");
        spin.setEditor(editor);
        // Restores the calendar to the start time, since parseData compares packets against it and
        // startSockThread may send it.
        calendar.setTime(initDate);
        spin.setMinimumSize(d);
        spin.setMaximumSize(d);
        spin.setPreferredSize(d);
        spin.setSize(d);
        return spin;
    }

    //Блокирование кнопок управления
    private void disableButtons(boolean disable)
    {
        // stop is the inverse of the rest: true enables only stop, false enables everything except
        // stop.
        rewind.setEnabled(!disable);
        backStep.setEnabled(!disable);
        stop.setEnabled(disable);
        play.setEnabled(!disable);
        forwardStep.setEnabled(!disable);
        fastForward.setEnabled(!disable);
        rec.setEnabled(!disable);
        search.setEnabled(!disable);
    }

    //Запуск серверного потока
    private void startSockThread()
    {
        // The Time line carries date and time in MEDIUM style for the default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String timeString;
        // Action 29 starts from the time chosen in the spinner. Every other action sends the
        // calendar's time, which after the first accepted packet is that packet's time, so
        // stepping and resuming continue from the current playback position.
        if(action == 29)
            timeString = df.format(spin.getValue());
        else
            timeString = df.format(calendar.getTime());
        // Reset before the thread starts, because an earlier stopSockThread left it true and
        // socketReceive would otherwise end at once.
        sockThreadStop = false;
        try
        {
            // Each call opens a new socket and replaces s; closing a socket is left to
            // stopSockThread.
            s = new ProxySocket(connectString, "9");
            //Отправка управляющих команд серверу
            s.out.write("ID: "+id+"\r\n");
            s.out.write("System: "+systemNumber+"\r\n");
            s.out.write("Number: "+micNum+"\r\n");
            s.out.write("Time: "+timeString+"\r\n");
            s.out.write("Action: "+action+"\r\n\r\n");
            s.out.flush();
            sockThread = new Thread(this, "ArchiveSoundListener"+id);
            sockThread.start();//Запуск потока
            sockCount++;
        }
        catch (Exception e)
        {
            // If this fails, no thread starts, sockCount is unchanged and sockThread keeps its
            // previous value.
            System.out.println("ArchiveSoundListener.startSockThread() exception: "+e);
        }
    }

    //Остановка серверного потока
    private void stopSockThread()
    {
        if(s != null)
            s.stop();//Остановка цикла чтения в сокете
        sockThreadStop = true;//Признак остановки серверного потока
        try
        {
            // Setting sockThread to null is what lets the timer resume the stream, because it
            // restarts only when no socket thread is recorded. A null sockThread throws here, and
            // the exception is ignored.
            sockThread.interrupt();
            sockThread = null;
        }
        catch(NullPointerException e){}

        try
        {
            s.close();
            sockCount--;
        }
        catch(Exception e){}
    }

    //Запуск цикла приёма аудиоданных от сервера
    public void run()
    {
        socketReceive();
    }

    /**
     * Runs on the socket thread until stopSockThread sets the flag.
     */
    private void socketReceive()
    {
        while(!sockThreadStop)
        {
            // Each pass wraps whatever collectData returns in a fresh stream. An empty array makes
            // parseData skip the packet and do only its single-step check at the end.
            parseData(new DataInputStream(new ByteArrayInputStream(s.collectData())));
        }
    }

    //Обработчик событий кнопочной панели
    public void actionPerformed(ActionEvent e)
    {
        Object item = e.getSource();
        try
        {
            if(item == rewind)//В начало
            {
                // Rewind, step back, step forward, end and search each send one request; parseData
                // stops the socket thread after the first packet for these codes.
                action = 22;
                startSockThread();
            }
            if(item == backStep)//Назад
            {
                action = 23;
                startSockThread();
            }
            if(item == stop)//Стоп
                setStop();
            if(item == play)//Воспроизведение
            {
                // Play locks every control except stop and starts the timer before the request, so
                // queue control is active from the first packet.
                disableButtons(true);
                action = 26;
                timer.start();
                startSockThread();
            }
            if(item == forwardStep)//Вперёд
            {
                action = 27;
                startSockThread();
            }
            if(item == fastForward)//В конец
            {
                action = 28;
                startSockThread();
            }
            if(item == search)//Воспроизведение по дате/времени
            {
                action = 29;
                startSockThread();
            }
            if(item == rec)//Запись аудио
            {
                //созранение начато - сохранить в файл
                if(recState)
                {
                    // setStop closes the line, sets sdl to null and clears the format fields, so the
                    // format the line was opened with is taken first.
                    AudioFormat format = new AudioFormat(sampleRate, sampleSizeInBits, channels, true, false);
                    setStop();

                    rec.setIcon(new ImageIcon(getClass().getResource("/images/Rec_Up.gif")));
                    rec.setToolTipText("Запись аудио");
                    recState = false;
                    ByteArrayInputStream b = new ByteArrayInputStream(recBuffer.toByteArray());
                    // length is passed to AudioInputStream as the frame count: bytes divided by
                    // sample size in bits, times 8. Example with 16-bit samples: 32000 bytes gives
                    // 32000/16*8 = 16000.
                    int length = b.available()/format.getSampleSizeInBits()*8;
                    AudioSystem.write(new AudioInputStream(b, format, length),
                                      AudioFileFormat.Type.WAVE, new File(filePath));
                }
                else//начать запись
                {
                    JFileChooser fc = new JFileChooser();
                    SimpleFileFilter sff = new SimpleFileFilter("wav","WAV-файлы");
                    fc.setFileFilter(sff);
                    fc.setAcceptAllFileFilterUsed(false);
                    fc.setDialogTitle("Сохранение аудио");
                    fc.setSelectedFile(new File("Audio.wav"));
                    // Cancelling the dialog leaves recording off and starts nothing.
                    if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                    {
                        // After disableButtons(true), stop is turned off and rec back on, so a
                        // recording ends only through rec or a final packet from the server.
                        disableButtons(true);
                        stop.setEnabled(false);
                        rec.setEnabled(true);
                        try
                        {
                            rec.setIcon(new ImageIcon(getClass().getResource("/images/Rec_Down.gif")));
                        }
                        catch(Exception e2){}

                        rec.setToolTipText("Остановить запись");
                        recState = true;
                        // The file name's extension, if any, is replaced by ".wav"; dots in folder
                        // names stay. Example: C:\rec.1\Audio stays C:\rec.1\Audio.wav.
                        filePath = fc.getSelectedFile().getAbsolutePath().replaceFirst("\\.[^.\\\\/]*$", "")+".wav";
                        // A new buffer for each recording; parseData appends to it while recState
                        // is true.
                        recBuffer = new ByteArrayOutputStream();

                        // Recording is playback with capture: the same play action and timer start
                        // the stream.
                        action = 26;
                        timer.start();
                        startSockThread();
                    }
                }
            }

            if(item == timer)//Контроль очереди буферов
            {
                // Example: with 17 of 32 slots filled, the stream is paused. Once playback drains
                // below 8 and no socket thread is recorded, it resumes with action 26. Between 8
                // and 16 queued buffers nothing changes.
                if(buffersCount.get() > maxBufCount/2)
                {
                    // The running thread is stopped first. Then the action 25 request goes out on
                    // a new socket that is stopped at once, which leaves sockThread null so a
                    // later tick can resume.
                    stopSockThread();
                    //Производится комманда с action == 25 для сброса текущего воспроизведения
                    action = 25;
                    startSockThread();
                    stopSockThread();
                }
                else if(buffersCount.get() < maxBufCount/4 && sockThread == null)
                {
                     action = 26;
                     startSockThread();
                }
            }
        }
        catch(Exception e1)
        {
            // A recording that could not be written is reported, not taken for saved.
            if(item == rec)
                JOptionPane.showMessageDialog(this, "Запись аудио не сохранена: "+e1, "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    //Обработчик событий слайдера регулировки громкости
    public void stateChanged(ChangeEvent event)
    {
        //установка корректного значения громкости
        volumeControl.setValue(volume.getValue());
    }

    //Разбор полученных данных
    private void parseData(DataInputStream is)
    {
        // Default date-time format, used for each buffer's title string.
        DateFormat df = DateFormat.getDateTimeInstance();
        //Временные переменные разбора структуры
        int year;
        int month;
        int day;
        int hour;
        int min;
        int sec;
        int msec;
        int returnCode;

        //Временные переменные параметров звука
        int channels = 0;
        int sampleSizeInBits = 0;
        float sampleRate = 0;
        try
        {
            // An empty block is skipped, and so is the single-step check's packet handling.
            if(is.available() > 0)//Проверка на наличие данных
            {
                // Fields are little-endian while DataInputStream reads big-endian, so each int and
                // short is byte-reversed. After the 18 skipped bytes come seven time ints, 8
                // skipped bytes, the return code and the byte count: 62 bytes in all.
                is.skip(18);//Игнорирование заголовка
                //Дата/время микрофона
                year = Integer.reverseBytes(is.readInt());
                month = Integer.reverseBytes(is.readInt());
                day = Integer.reverseBytes(is.readInt());
                hour = Integer.reverseBytes(is.readInt());
                min = Integer.reverseBytes(is.readInt());
                sec = Integer.reverseBytes(is.readInt());
                msec = Integer.reverseBytes(is.readInt());
                is.skip(8);//Игнорирование серийного кода
                // The packet month starts at 1 while Calendar months start at 0, hence month-1
                // below. A packet whose time equals the last accepted one, to the millisecond, is
                // dropped before anything else, including the final-packet codes.
                returnCode = Integer.reverseBytes(is.readInt());
                //Повторный пакет с уже полученным временем пропускается
                if((year == calendar.get(Calendar.YEAR)) && (month-1 == calendar.get(Calendar.MONTH)) && (day == calendar.get(Calendar.DATE))
                    && (hour == calendar.get(Calendar.HOUR_OF_DAY)) && (min == calendar.get(Calendar.MINUTE))
                    && (sec == calendar.get(Calendar.SECOND)) && (msec == calendar.get(Calendar.MILLISECOND)))
                    return;
                // Codes 0, 1 and 2 carry data; any other code is ignored, though the single-step
                // handling at the end still runs.
                if(returnCode == 0 || returnCode == 1 || returnCode == 2)
                {
                    calendar.set(year, month-1, day, hour, min, sec);
                    calendar.set(Calendar.MILLISECOND, msec);
                    // The time string goes into the slot about to be filled before it is known
                    // whether this packet has audio or the queue has room, so a later packet may
                    // overwrite it.
                    timeStrings[bufferToFill] = df.format(calendar.getTime());
                    // count is the size of the rest of the packet: the 128 bytes of format and
                    // WAVE header plus the samples.
                    int count = Integer.reverseBytes(is.readInt());
                    //Был получен последний пакет аудио
                    if(returnCode == 1 || returnCode == 2)
                    {
                        // Codes 1 and 2 end the stream: controls are unlocked, the timer stops and
                        // the socket thread is stopped, yet this packet's own audio is still
                        // queued below.
                        disableButtons(false);
                        // Only code 2 saves a running recording, using the open line's format;
                        // with code 1 recording stays on.
                        if(returnCode == 2 && recState)
                        {
                            rec.setIcon(new ImageIcon(getClass().getResource("/images/Rec_Up.gif")));
                            rec.setToolTipText("Запись аудио");
                            recState = false;
                            ByteArrayInputStream b = new ByteArrayInputStream(recBuffer.toByteArray());
                            try
                            {
                                // Same frame-count formula as the rec button: bytes / bits per
                                // sample * 8.
                                int length = b.available()/sdl.getFormat().getSampleSizeInBits()*8;
                                AudioSystem.write(new AudioInputStream(b, sdl.getFormat(), length),
                                                  AudioFileFormat.Type.WAVE, new File(filePath));
                            }
                            catch(Exception e)
                            {
                                JOptionPane.showMessageDialog(this, "Запись аудио не сохранена: "+e, "Ошибка", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        timer.stop();
                        stopSockThread();
                    }
                    // Header after count: 2 bytes skipped, channels (2), sample rate (4), 6
                    // skipped, bits per sample (2), 2 skipped and 110 skipped, 128 bytes in all,
                    // matching count-128 below.
                    if(count > 0)
                    {
                        is.skip(2);//Игнорирование кода компрессии
                        channels = Short.reverseBytes((short) is.readUnsignedShort());
                        sampleRate = Integer.reverseBytes(is.readInt());
                        is.skip(6);//Игнорирование скорости эфирного формата
                        sampleSizeInBits = Short.reverseBytes((short) is.readUnsignedShort());
                        is.skip(2);//Игнорирование размера блока
                        is.skip(110);//Игнорирование заголовков WAVE
                        //Изменение параметров работы звуковой линии/создание ее в случае отсутствия
                        if(channels != this.channels ||  sampleRate != this.sampleRate ||
                                sampleSizeInBits != this.sampleSizeInBits)
                        {
                            // A format change drains and closes the old line and replaces the ring
                            // with an empty one before the new line opens, so buffers queued in
                            // the old format are dropped.
                            stopSoundThread();
                            this.channels = channels;
                            this.sampleRate = sampleRate;
                            this.sampleSizeInBits = sampleSizeInBits;
                            // The line is opened as signed little-endian PCM, as WAVE data comes,
                            // with the rate, sample size and channel count taken from the packet.
                            AudioFormat af = new AudioFormat(sampleRate, sampleSizeInBits, channels, true, false);
                            sdl = AudioSystem.getSourceDataLine(af);
                            sdl.open();
                            sdl.start();
                            startSoundThread();
                            //Установка контроллера громкости в соответствии с текущим значением
                            volumeControl = (FloatControl) sdl.getControl(FloatControl.Type.MASTER_GAIN);
                            volumeControl.setValue(volume.getValue());
                        }
                        //Получение аудио-данных
                        byte[] buf;
                        // Example: count 4224 with 5000 bytes left gives min(4096, 5000) = 4096
                        // bytes; a count under 128 gives 0.
                        int dataSize = Math.max(0, Math.min(count-128, is.available()));
                        is.read(buf = new byte[dataSize], 0, dataSize);
                        //Запись текущего сигнала в буфер для сохранения в файл
                        if(recState)
                        {
                            // Dropping a trailing odd byte keeps the stored bytes a multiple of
                            // two.
                            if(buf.length%2 == 0)
                                recBuffer.write(buf);
                            else
                                recBuffer.write(buf, 0, buf.length - 1);
                        }
                        //Буфер для воспроизведения данных
                        if(buffersCount.get() < maxBufCount)
                        {
                            // Reached only while fewer than 32 buffers are queued. When the ring
                            // is full, the samples are not played, though they may already be in
                            // the recording.
                            byteBuffer[bufferToFill] = ByteBuffer.wrap(buf);
                            buffersCount.incrementAndGet();
                            bufferToFill++;
                            if(bufferToFill == maxBufCount)
                                bufferToFill = 0;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("ArchiveSoundListener.parseData() exception: "+e);
        }
        // Single-step and search codes end after one packet. Buttons are unlocked only when no
        // recording is running, which is told by rec's tooltip, and the timer is off.
        if(action == 22 || action == 23 || action == 27 || action == 28 || action == 29)
        {
            stopSockThread();
            if(rec.getToolTipText().equalsIgnoreCase("Запись аудио") && !timer.isRunning())
                disableButtons(false);
        }
    }

    //Запуск потока Воспроизведения
    private void startSoundThread()
    {
        // Cleared before the thread starts so the loop in playSound runs.
        stopSound = false;
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                playSound();
            }
        };
        soundThread = new Thread(r, "ArchiveSoundListener Player "+id);
        soundThread.start();//Запуск потока
    }

    //Остановка цикла воспроизведения
    private void stopSoundThread()
    {
        // Order: flag, interrupt, drain the data left in the line, close, then reset the queue and
        // format fields. If soundThread or sdl is null, the NullPointerException ends the reset at
        // that step and the later fields keep their values.
        stopSound = true;//Признак остановки воспроизведения
        try
        {
            soundThread.interrupt();
            soundThread = null;
            if(sdl.isRunning())
            {
                sdl.drain();
                sdl.stop();
            }
            sdl.close();
            sdl = null;
            // The count, slot index and a new empty array are reset together so the ring starts
            // consistent for the next line.
            buffersCount.set(0);
            bufferToFill = 0;
            channels = 0;
            sampleSizeInBits = 0;
            sampleRate = 0;
            byteBuffer = new ByteBuffer[maxBufCount];
        }
        catch(NullPointerException e){}
    }

    //Воспроизведение звука
    private void playSound()
    {
        try
        {
            // Scans all 32 slots in index order repeatedly, writing each filled slot.
            // SourceDataLine.write blocks until the line accepts the data, which paces the loop.
            while (!stopSound)
            {
                for(int i = 0; i < maxBufCount; i ++)
                {
                    if(byteBuffer[i] != null)
                    {
                        setTitle("Запись микрофона №"+micNum+" за "+timeStrings[i]);
                        // An odd remainder has its last byte dropped, so an even number of bytes
                        // reaches the line.
                        if(byteBuffer[i].remaining() % 2 == 0)
                            sdl.write(byteBuffer[i].array(), 0, byteBuffer[i].remaining());
                        else
                            sdl.write(byteBuffer[i].array(), 0, byteBuffer[i].remaining()-1);
                        // The slot is freed only after the write returns, so the timer counts a
                        // buffer as queued while it is being played.
                        byteBuffer[i].clear();
                        byteBuffer[i] = null;
                        buffersCount.decrementAndGet();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("ArchiveSoundListener.playSound() exception: "+e);
            // After an error during playback the queue is cleared by stopSoundThread and a new
            // playback thread starts. sdl is null at that point until the next packet with audio
            // opens a line. A thread that was stopped just ends.
            if(!stopSound)
            {
                stopSoundThread();
                startSoundThread();
            }
        }
    }

    //Остановка воспроизведения и таймера, возврат в начало и остановка потока воспроизведения
    private void setStop()
    {
        // Stops the stream and playback and unlocks the controls, then sends action 25 on a
        // short-lived socket that is stopped at once.
        stopSockThread();
        stopSoundThread();
        timer.stop();
        disableButtons(false);
        action = 25;
        startSockThread();
        stopSockThread();
    }

    /**
     * Keeps a reference to the frame so the window events can call its private members.
     */
    private static class CustomWindowListener extends WindowAdapter
    {
        final ArchiveSoundListener owner;
        private CustomWindowListener(ArchiveSoundListener listener)
        {
            this.owner = listener;
        }

        @Override
        public void windowOpened(WindowEvent event)
        {
            // Controls stay locked while the first request, from the spinner's time, runs;
            // parseData unlocks them after its packet.
            owner.disableButtons(true);
            owner.action = 29;//Начало прослушивания с заданного момента времени
            owner.startSockThread();
            System.gc();
        }

        @Override
        public void windowClosing(WindowEvent event)
        {
            // The stream, playback and timer stop before the closing request, so no thread is
            // still reading when s is replaced.
            owner.stopSockThread();
            owner.stopSoundThread();
            owner.timer.stop();
            //Отправка серверу комманды окончания работы
            owner.action = 1000;
            try
            {
                // The end request carries only ID, Number and Action lines, and the socket is
                // closed right after sending.
                owner.s = new ProxySocket(owner.connectString, "9");
                owner.s.out.write("ID: "+owner.id+"\r\n");
                owner.s.out.write("Number: "+owner.micNum+"\r\n");
                owner.s.out.write("Action: "+owner.action+"\r\n\r\n");
                owner.s.out.flush();
                owner.s.close();
            }
            catch (Exception e){}
        }

        @Override
        public void windowClosed(WindowEvent event)
        {
            try
            {
                finalize();
            }
            catch (Throwable e) {}
        }
    }
}
