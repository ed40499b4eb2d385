/*
 * Displays a video frame scaled to the panel's current size, and can print or save it at 768×576.
 * set keeps the unscaled RenderedOp in image and shows a bilinear-scaled copy; the resize listener
 * calls set again with that stored image, so scaling always starts from the original. print and
 * frameSave both redraw the unscaled frame from getImage, and print also stamps the text given to
 * setTimeString, which must be set first.
 */
import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Класс для отображения изображения
 */

public class VideoPanel extends DisplayJAI implements Printable {
    private RenderedOp image;
    private String timeString;

    public VideoPanel() {
        super();
        addComponentListener(new CustomComponentListener(this));
    }

    public void set(RenderedImage image) {
        // Only a RenderedOp is kept, so getImage, printing and resizing use the last RenderedOp
        // passed in; a plain RenderedImage is shown but not stored.
        if (image instanceof RenderedOp)
            this.image = (RenderedOp) image;
        Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        float x1 = getWidth();
        float x2 = image.getWidth();
        float y1 = getHeight();
        float y2 = image.getHeight();
        // Width and height scale separately, so the frame stretches to fill the panel: a 768×576
        // frame in a 640×480 panel gets 0.833 on both axes, while a 640×400 panel gives 0.833 and
        // 0.694.
        float xScale = x1 / x2;
        float yScale = y1 / y2;
        params.add(xScale); // scaling in the x-direction
        params.add(yScale); // scaling in the y-direction
        params.add(0.0F);
        params.add(0.0F);
        params.add(interp);
        RenderedOp scale = JAI.create("scale", params);
        super.set(scale);
    }

    protected BufferedImage getImage() {
        return image.getAsBufferedImage();
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        try {
            BufferedImage tbImage = new BufferedImage(768, 576, getImage().getType());
            Graphics2D g2d = tbImage.createGraphics();
            g2d.drawImage(getImage(), 0, 0, 768, 576, this);
            // A filled box 9 pixels wide per character and 13 high sits behind the time text,
            // whose baseline is at y 30 in bold 18-point black.
            g2d.fillRect(10, 17, timeString.length() * 9, 13);
            g2d.setFont(new Font("", Font.BOLD, 18));
            g2d.setColor(Color.black);
            g2d.drawString(timeString, 10, 30);
            // Only page 0 exists; the 768×576 frame is shrunk to 565×430 at a 20-pixel offset on
            // the page.
            if (pageIndex > 0)
                return NO_SUCH_PAGE;
            g2d = (Graphics2D) g;
            g2d.drawImage(tbImage, 20, 20, 565, 430, this);
            return PAGE_EXISTS;
        } catch (Exception e) {
            // A null time string or missing image ends here, and no page is printed.
            System.out.println("VideoPanel.print() exception: " + e);
        }
        return NO_SUCH_PAGE;
    }

    protected void frameSave(String title) {
        JFileChooser fc = new JFileChooser();
        SimpleFileFilter sff = new SimpleFileFilter("jpg", "Файлы JPEG");
        fc.setFileFilter(sff);
        fc.setDialogTitle("Сохранение изображений");
        // The file name defaults to the given title with a ".jpg" suffix.
        fc.setSelectedFile(new File(title + ".jpg"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            BufferedImage tbImage = new BufferedImage(768, 576, getImage().getType());
            Graphics2D g2d = tbImage.createGraphics();
            g2d.drawImage(getImage(), 0, 0, 768, 576, this);
            try {
                ImageIO.write(tbImage, "JPEG", fc.getSelectedFile());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Кадр не сохранен!!!\r\n" + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
            tbImage.flush();
        }
    }

    protected void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    private static class CustomComponentListener extends ComponentAdapter {
        final VideoPanel videoPanel;

        private CustomComponentListener(VideoPanel videoPanel) {
            this.videoPanel = videoPanel;
        }

        public void componentResized(ComponentEvent event) {
            // Before any RenderedOp was set, image is null and the caught exception makes the
            // resize a no-op.
            try {
                if (videoPanel.image.hashCode() > 0)
                    videoPanel.set(videoPanel.image);
            } catch (NullPointerException e) {
            }
        }
    }
}
