import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds an indexed PNG from three resources: the header (PNG signature and IHDR chunk), the
 * palette (PLTE chunk, with tRNS where wanted) and the data (IDAT and IEND chunks). Each part is
 * kept, so the palette alone can be swapped before the next build.
 */
final class ImageSetLoader {

    private byte[] header;
    private byte[] palette;
    private byte[] data;

    public void setHeader(final String path) throws IOException {
        this.header = read(path);
    }

    public void setPalette(final String path) throws IOException {
        this.palette = read(path);
    }

    public void setData(final String path) throws IOException {
        this.data = read(path);
    }

    public Image build() {
        final byte[] png = new byte[this.header.length + this.palette.length + this.data.length];
        System.arraycopy(this.header, 0, png, 0, this.header.length);
        System.arraycopy(this.palette, 0, png, this.header.length, this.palette.length);
        System.arraycopy(this.data, 0, png, this.header.length + this.palette.length, this.data.length);
        return Image.createImage(png, 0, png.length);
    }

    private byte[] read(final String path) throws IOException {
        final InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("no resource " + path);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        for (int count = stream.read(buffer); count > 0; count = stream.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        stream.close();
        return bytes.toByteArray();
    }
}
