/*
 * Stand-in for the maker's WSQlib codec library, which no registry serves: a small working
 * replacement with only the members that MainActivity calls. WSQ is decoded by jnbis and encoded
 * by WsqEncoder beside this file; JPEG 2000 goes through jai-imageio-jpeg2000, PNM reading through
 * jai-imageio-core, and the Type-8 facsimile data through jai-imageio-core's CCITT T.6 coder.
 * These use javax.imageio, which Android lacks: the replacement runs where Robolectric hosts the
 * app on a JVM, not on a device.
 *
 * Layouts: grey is one byte per pixel, row-major; planes are the red plane, then the green, then
 * the blue one, each width*height bytes.
 */
package com.zalvatia;

import com.github.jaiimageio.impl.plugins.pnm.PNMImageReader;
import com.github.jaiimageio.impl.plugins.pnm.PNMImageReaderSpi;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;
import com.github.jaiimageio.impl.plugins.tiff.TIFFT6Compressor;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class WSQlib {

    private static final String PNM_METADATA = "com_sun_media_imageio_plugins_pnm_image_1.0";

    /** Grey; props get width, height and the PPI of the NISTCOM comment (-1 without one). */
    public static byte[] WSQ_decode_stream(byte[] data, int[] props) {
        Bitmap bitmap = Jnbis.wsq().decode(data).asBitmap();
        props[0] = bitmap.getWidth();
        props[1] = bitmap.getHeight();
        props[2] = WsqEncoder.nistcomPpi(data);
        return bitmap.getPixels();
    }

    public static byte[] WSQ_encode_stream(byte[] grey, int width, int height, double bitrate, int ppi, String comment) {
        return new WsqEncoder(grey, width, height).encode(bitrate, ppi, comment);
    }

    public static byte[] JP2_decode_stream(byte[] data, int[] props) throws IOException {
        ImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        BufferedImage image = read(reader, data, props);
        return samples(image, 3, (1 << image.getSampleModel().getSampleSize(0)) - 1);
    }

    public static byte[] JPC_decode_stream(byte[] data, int[] props) throws IOException {
        return JP2_decode_stream(data, props);
    }

    public static byte[] PBM_decode_stream(byte[] data, int[] props) throws IOException {
        // jai-imageio keeps PBM's 1 for black, which scales to 255: turned round to black 0.
        byte[] grey = samples(read(new PNMImageReader(new PNMImageReaderSpi()), data, props), 1, 1);
        for (int i = 0; i < grey.length; i++) {
            grey[i] = (byte) ~grey[i];
        }
        return grey;
    }

    public static byte[] PGM_decode_stream(byte[] data, int[] props) throws IOException {
        ImageReader reader = new PNMImageReader(new PNMImageReaderSpi());
        return samples(read(reader, data, props), 1, maxSample(reader));
    }

    public static byte[] PPM_decode_stream(byte[] data, int[] props) throws IOException {
        ImageReader reader = new PNMImageReader(new PNMImageReaderSpi());
        return samples(read(reader, data, props), 3, maxSample(reader));
    }

    /** Lossless JPEG 2000 in a .jp2 file. */
    public static byte[] JP2_encode_stream(byte[] planes, int width, int height) {
        return jpeg2000(planes, width, height, false);
    }

    /** Lossless JPEG 2000 as a bare codestream. */
    public static byte[] JPC_encode_stream(byte[] planes, int width, int height) {
        return jpeg2000(planes, width, height, true);
    }

    public static byte[] PPM_encode_stream(byte[] planes, int width, int height) {
        int pixels = width * height;
        byte[] body = new byte[pixels * 3];
        for (int i = 0; i < body.length; i++) {
            body[i] = planes[(i % 3) * pixels + i / 3];
        }
        return pnm("P6", width, height, "255\n", body);
    }

    public static byte[] PGM_encode_stream(byte[] planes, int width, int height) {
        return pnm("P5", width, height, "255\n", grey(planes, width * height));
    }

    public static byte[] PBM_encode_stream(byte[] planes, int width, int height) {
        return pnm("P4", width, height, "", pack(grey(planes, width * height), width, height));
    }

    /** 8 pixels a byte, first pixel in the high bit, rows padded to whole bytes, 1 = black. */
    public static byte[] CreateNISTType8UncompressedBinaryFieldfromImage(byte[] grey, int width, int height) {
        return pack(grey, width, height);
    }

    public static byte[] CreateImageFromNISTType8UncompressedBinaryField(byte[] data, int width, int height) {
        int stride = (width + 7) / 8;
        byte[] grey = new byte[width * height];
        for (int i = 0; i < grey.length; i++) {
            int bit = data[i / width * stride + i % width / 8] >> (7 - i % width % 8) & 1;
            grey[i] = (byte) (bit == 1 ? 0 : 255);
        }
        return grey;
    }

    /** The packed bits coded as ANSI/EIA-538-1988 facsimile: CCITT T.6 (Group 4, MMR). */
    public static byte[] CreateNISTType8CompressedBinaryFieldfromImage(byte[] grey, int width, int height) {
        int stride = (width + 7) / 8;
        byte[] coded = new byte[height * (stride * 16 + 8) + 16];
        int length = new TIFFT6Compressor().encodeT6(pack(grey, width, height), stride, 0, width, height, coded);
        return Arrays.copyOf(coded, length);
    }

    /** Reads the T.6 data through a minimal one-strip TIFF around it. */
    public static byte[] CreateImageFromNISTType8CompressedBinaryField(byte[] data, int width, int height) throws IOException {
        int[][] fields = {{256, width}, {257, height}, {258, 1}, {259, 4}, {262, 0}, {273, 110}, {278, height}, {279, data.length}};
        ByteBuffer tiff = ByteBuffer.allocate(110 + data.length);
        tiff.putShort((short) 0x4D4D).putShort((short) 42).putInt(8).putShort((short) fields.length);
        for (int[] field : fields) {
            // SHORT, left-justified, where the value fits, else LONG.
            boolean small = field[1] < 65536;
            tiff.putShort((short) field[0]).putShort((short) (small ? 3 : 4)).putInt(1).putInt(small ? field[1] << 16 : field[1]);
        }
        tiff.putInt(0).put(data);
        // The reader turns the WhiteIsZero data round to black 0, white 1.
        return samples(read(new TIFFImageReader(new TIFFImageReaderSpi()), tiff.array(), new int[3]), 1, 1);
    }

    private static BufferedImage read(ImageReader reader, byte[] data, int[] props) throws IOException {
        reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
        BufferedImage image = reader.read(0);
        props[0] = image.getWidth();
        props[1] = image.getHeight();
        NodeList sizes = ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName)).getElementsByTagName("HorizontalPixelSize");
        props[2] = sizes.getLength() == 0 ? -1
                : (int) Math.round(25.4 / Double.parseDouble(((IIOMetadataNode) sizes.item(0)).getAttribute("value")));
        return image;
    }

    private static int maxSample(ImageReader reader) throws IOException {
        IIOMetadata metadata = reader.getImageMetadata(0);
        return Integer.parseInt(((IIOMetadataNode) metadata.getAsTree(PNM_METADATA))
                .getElementsByTagName("MaximumSample").item(0).getNodeValue());
    }

    /** One plane a band (a grey image gives equal planes), each sample scaled from 0..max to 0..255. */
    private static byte[] samples(BufferedImage image, int planes, int max) {
        Raster raster = image.getRaster();
        int width = image.getWidth();
        int pixels = width * image.getHeight();
        byte[] out = new byte[planes * pixels];
        for (int i = 0; i < out.length; i++) {
            int pixel = i % pixels;
            int sample = raster.getSample(pixel % width, pixel / width, Math.min(i / pixels, raster.getNumBands() - 1));
            out[i] = (byte) ((sample * 255 + max / 2) / max);
        }
        return out;
    }

    private static byte[] jpeg2000(byte[] planes, int width, int height, boolean codeStreamOnly) {
        // TYPE_3BYTE_BGR: jai-imageio's writer clips channels above 127 of a TYPE_INT_RGB image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        int pixels = width * height;
        for (int i = 0; i < pixels; i++) {
            image.getRaster().setPixel(i % width, i / width,
                    new int[]{planes[i] & 255, planes[pixels + i] & 255, planes[2 * pixels + i] & 255});
        }
        J2KImageWriteParam param = new J2KImageWriteParam();
        param.setLossless(true);
        param.setWriteCodeStreamOnly(codeStreamOnly);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Grey as MainActivity computes it: the plain mean of the three channels. */
    private static byte[] grey(byte[] planes, int pixels) {
        byte[] grey = new byte[pixels];
        for (int i = 0; i < pixels; i++) {
            grey[i] = (byte) (((planes[i] & 255) + (planes[pixels + i] & 255) + (planes[2 * pixels + i] & 255)) / 3);
        }
        return grey;
    }

    /** Rows of bits padded to whole bytes, first pixel in the high bit, 1 where grey is below 128. */
    private static byte[] pack(byte[] grey, int width, int height) {
        int stride = (width + 7) / 8;
        byte[] bits = new byte[stride * height];
        for (int i = 0; i < width * height; i++) {
            if ((grey[i] & 255) < 128) {
                bits[i / width * stride + i % width / 8] |= (byte) (0x80 >> (i % width % 8));
            }
        }
        return bits;
    }

    private static byte[] pnm(String magic, int width, int height, String maxval, byte[] body) {
        byte[] header = (magic + "\n" + width + " " + height + "\n" + maxval).getBytes(StandardCharsets.US_ASCII);
        byte[] file = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, file, header.length, body.length);
        return file;
    }
}
