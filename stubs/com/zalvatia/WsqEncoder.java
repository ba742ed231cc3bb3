/*
 * Part of the stand-in for the maker's WSQlib (see WSQlib.java): a WSQ encoder written from the
 * public FBI WSQ gray-scale fingerprint image compression specification, version 3.1. No package
 * that a registry serves encodes WSQ; any standard WSQ decoder, jnbis included, reads its output.
 */
package com.zalvatia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class WsqEncoder {

    private static final int SOI = 0xFFA0, EOI = 0xFFA1, SOF = 0xFFA2, SOB = 0xFFA3;
    private static final int DTT = 0xFFA4, DQT = 0xFFA5, DHT = 0xFFA6, COM = 0xFFA8;

    /** The 9/7 analysis pair, from the centre tap outwards: lowpass of 9 taps, highpass of 7. */
    private static final double[] LOW = {0.852698679009403, 0.377402855612654, -0.110624404418423,
            -0.023849465019380, 0.037828455506995};
    private static final double[] HIGH = {0.788485616405664, -0.418092273222212, -0.040689417609558,
            0.064538882628938};

    /**
     * The wavelet tree: node n is the quadrant QUADRANT[n] (bit 0 right, bit 1 lower) of node
     * PARENT[n] and is split in its turn; a node that is a right or lower quadrant holds an inverted
     * spectrum along that axis, so its highpass half comes first there.
     */
    private static final int[] PARENT = {-1, 0, 0, 0, 1, 1, 4, 4, 4, 4, 5, 5, 5, 5, 1, 14, 14, 14, 14, 15};
    private static final int[] QUADRANT = {0, 0, 1, 2, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 1, 2, 3, 0};

    /** Subbands 0..59 in coding order: pairs of a node and its first quadrant taken, up to quadrant 3. */
    private static final int[] BANDS = {19, 0, 15, 1, 16, 0, 17, 0, 18, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0,
            11, 0, 12, 0, 13, 0, 1, 3, 2, 0, 3, 0};
    private static final int SUBBANDS = 60;
    /** First subbands of the second and third coded blocks. */
    private static final int BLOCK_2 = 19, BLOCK_3 = 52;

    private final int width;
    private final int height;
    private final double[] image;
    private final double mean;
    private final double scale;
    private final int[][] nodes = new int[PARENT.length][];
    private final int[][] subbands = new int[SUBBANDS][];

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int bitBuffer;
    private int bitCount;

    WsqEncoder(byte[] grey, int width, int height) {
        this.width = width;
        this.height = height;
        int min = 255, max = 0;
        long sum = 0;
        for (byte pixel : grey) {
            min = Math.min(min, pixel & 255);
            max = Math.max(max, pixel & 255);
            sum += pixel & 255;
        }
        mean = grey.length == 0 ? 0 : (double) sum / grey.length;
        double range = Math.max(mean - min, max - mean) / 128.0;
        scale = range > 0 ? range : 1;
        image = new double[grey.length];
        for (int i = 0; i < grey.length; i++) {
            image[i] = ((grey[i] & 255) - mean) / scale;
        }
        nodes[0] = new int[]{0, 0, width, height};
        for (int n = 1; n < PARENT.length; n++) {
            nodes[n] = quadrant(PARENT[n], QUADRANT[n]);
        }
        for (int g = 0, band = 0; g < BANDS.length; g += 2) {
            for (int q = BANDS[g + 1]; q < 4; q++) {
                subbands[band++] = quadrant(BANDS[g], q);
            }
        }
    }

    /** Region {x, y, width, height} of a quadrant of a node, split as the decoder splits it. */
    private int[] quadrant(int node, int quadrant) {
        int[] r = nodes[node];
        int firstX = (QUADRANT[node] & 1) != 0 ? r[2] / 2 : (r[2] + 1) / 2;
        int firstY = (QUADRANT[node] & 2) != 0 ? r[3] / 2 : (r[3] + 1) / 2;
        boolean right = (quadrant & 1) != 0, lower = (quadrant & 2) != 0;
        return new int[]{r[0] + (right ? firstX : 0), r[1] + (lower ? firstY : 0),
                right ? r[2] - firstX : firstX, lower ? r[3] - firstY : firstY};
    }

    byte[] encode(double bitrate, int ppi, String comment) {
        for (int n = 0; n < PARENT.length; n++) {
            int[] r = nodes[n];
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                analyse(y * width + r[0], 1, r[2], (QUADRANT[n] & 1) != 0);
            }
            for (int x = r[0]; x < r[0] + r[2]; x++) {
                analyse(r[1] * width + x, width, r[3], (QUADRANT[n] & 2) != 0);
            }
        }
        double[] bins = binWidths(bitrate);

        marker(SOI);
        String nistcom = "NIST_COM " + (ppi > 0 ? 7 : 6) + "\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height
                + "\nPIX_DEPTH 8\n" + (ppi > 0 ? "PPI " + ppi + "\n" : "") + "LOSSY 1\nCOLORSPACE GRAY";
        comment(nistcom);
        if (comment != null) {
            comment(comment);
        }
        marker(DTT);
        u16(2 + 2 + (LOW.length + HIGH.length) * 6);
        out.write(LOW.length * 2 - 1);
        out.write(HIGH.length * 2 - 1);
        for (double[] filter : new double[][]{LOW, HIGH}) {
            for (double tap : filter) {
                out.write(tap < 0 ? 1 : 0);
                out.write(9);
                u32(Math.round(Math.abs(tap) * 1e9));
            }
        }
        marker(DQT);
        u16(2 + 3 + 64 * 6);
        scaled(0.44);
        for (int band = 0; band < 64; band++) {
            double bin = band < SUBBANDS ? bins[band] : 0;
            scaled(bin);
            scaled(1.2 * bin);
        }
        marker(SOF);
        u16(17);
        out.write(0);
        out.write(255);
        u16(height);
        u16(width);
        scaled(mean);
        scaled(scale);
        out.write(2);
        u16(0);

        int[][] blocks = {tokens(bins, 0, BLOCK_2), tokens(bins, BLOCK_2, BLOCK_3), tokens(bins, BLOCK_3, SUBBANDS)};
        int[][] lengths = {codeLengths(blocks[0], new int[0]), codeLengths(blocks[1], blocks[2])};
        int[][] codes = new int[2][];
        for (int b = 0; b < 3; b++) {
            if (blocks[b].length == 0) {
                continue;
            }
            int table = b == 0 ? 0 : 1;
            if (codes[table] == null) {
                huffmanTable(table, lengths[table]);
                codes[table] = codes(lengths[table]);
            }
            marker(SOB);
            u16(3);
            out.write(table);
            int[] code = codes[table];
            for (int token : blocks[b]) {
                int symbol = token & 255;
                bits(code[symbol] >>> 5, code[symbol] & 31);
                bits(token >>> 13, token >> 8 & 31);
            }
            if (bitCount > 0) {
                bits((1 << (8 - bitCount)) - 1, 8 - bitCount);
            }
        }
        marker(EOI);
        return out.toByteArray();
    }

    /**
     * One level of the 9/7 analysis along n samples from base, step apart, with whole-sample
     * symmetric extension: lowpass at even samples, highpass at odd ones, the lowpass half first
     * unless the spectrum is inverted.
     */
    private void analyse(int base, int step, int n, boolean inverted) {
        if (n < 2) {
            return;
        }
        int lows = (n + 1) / 2;
        int highs = n / 2;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            double[] filter = i % 2 == 0 ? LOW : HIGH;
            double sum = 0;
            for (int t = 1 - filter.length; t < filter.length; t++) {
                int k = i + t;
                while (k < 0 || k >= n) {
                    k = k < 0 ? -k : 2 * (n - 1) - k;
                }
                sum += filter[Math.abs(t)] * image[base + k * step];
            }
            result[i % 2 == 0 ? (inverted ? highs : 0) + i / 2 : (inverted ? 0 : lows) + i / 2] = sum;
        }
        for (int i = 0; i < n; i++) {
            image[base + i * step] = result[i];
        }
    }

    /** Variance of a subband, over its central part or over all of it. */
    private double variance(int[] r, boolean central) {
        int x0 = r[0] + (central ? r[2] / 8 : 0), y0 = r[1] + (central ? 9 * r[3] / 32 : 0);
        int lenX = central ? 3 * r[2] / 4 : r[2], lenY = central ? 7 * r[3] / 16 : r[3];
        double sum = 0, squares = 0;
        for (int y = y0; y < y0 + lenY; y++) {
            for (int x = x0; x < x0 + lenX; x++) {
                double c = image[y * width + x];
                sum += c;
                squares += c * c;
            }
        }
        double count = (double) lenX * lenY;
        return count < 2 ? 0 : (squares - sum * sum / count) / (count - 1);
    }

    /** The specification's bit allocation: the bin width of each subband, 0 for one not coded. */
    private double[] binWidths(double bitrate) {
        double[] variance = new double[SUBBANDS];
        double lowSum = 0;
        for (int band = 0; band < SUBBANDS; band++) {
            variance[band] = variance(subbands[band], true);
            lowSum += band < 4 ? variance[band] : 0;
        }
        if (lowSum < 20000) {
            for (int band = 0; band < SUBBANDS; band++) {
                variance[band] = variance(subbands[band], false);
            }
        }
        double[] weight = {1.32, 1.08, 1.42, 1.08, 1.32, 1.42, 1.08, 1.08};
        double[] relative = new double[SUBBANDS];
        boolean[] kept = new boolean[SUBBANDS];
        for (int band = 0; band < SUBBANDS; band++) {
            kept[band] = variance[band] >= 1.01;
            relative[band] = band < 4 ? 1 : 10 / ((band < BLOCK_3 ? 1 : weight[band - BLOCK_3]) * Math.log(variance[band]));
        }
        double q = 1;
        boolean removed = true;
        while (removed) {
            double share = 0, product = 1;
            for (int band = 0; band < SUBBANDS; band++) {
                if (kept[band]) {
                    double m = band < 4 ? 1 / 1024.0 : band < 51 ? 1 / 256.0 : 1 / 16.0;
                    share += m;
                    product *= Math.pow(Math.sqrt(variance[band]) / relative[band], m);
                }
            }
            if (share == 0) {
                break;
            }
            q = Math.pow(2, bitrate / share - 1) / 2.5 / Math.pow(product, 1 / share);
            removed = false;
            for (int band = 0; band < SUBBANDS; band++) {
                if (kept[band] && relative[band] / q >= 5 * Math.sqrt(variance[band])) {
                    kept[band] = false;
                    removed = true;
                }
            }
        }
        double[] bins = new double[SUBBANDS];
        for (int band = 0; band < SUBBANDS; band++) {
            bins[band] = variance[band] >= 1.01 ? relative[band] / q : 0;
        }
        return bins;
    }

    /**
     * Quantised coefficients of the coded subbands from first to end, as tokens: the symbol in
     * bits 0-7, the count of extra bits in bits 8-12 and their value from bit 13 on.
     */
    private int[] tokens(double[] bins, int first, int end) {
        int area = 0;
        for (int band = first; band < end; band++) {
            area += subbands[band][2] * subbands[band][3];
        }
        // At most one token a coefficient.
        int[] tokens = new int[area];
        int count = 0, run = 0;
        for (int band = first; band < end; band++) {
            if (bins[band] == 0) {
                continue;
            }
            double zero = 0.6 * bins[band];
            int[] r = subbands[band];
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    double c = image[y * width + x];
                    int value = Math.abs(c) <= zero ? 0 : (int) ((Math.abs(c) - zero) / bins[band] + 1) * (c > 0 ? 1 : -1);
                    if (value == 0) {
                        run++;
                        continue;
                    }
                    count = zeroRuns(tokens, count, run);
                    run = 0;
                    int magnitude = Math.min(Math.abs(value), 65535);
                    if (value >= -73 && value <= 74) {
                        tokens[count++] = value + 180;
                    } else {
                        int sign = value > 0 ? 0 : 1;
                        tokens[count++] = magnitude <= 255 ? 101 + sign | 8 << 8 | magnitude << 13
                                : 103 + sign | 16 << 8 | magnitude << 13;
                    }
                }
            }
        }
        return Arrays.copyOf(tokens, zeroRuns(tokens, count, run));
    }

    private static int zeroRuns(int[] tokens, int count, int run) {
        while (run > 0) {
            int length = Math.min(run, 65535);
            tokens[count++] = length <= 100 ? length : length <= 255 ? 105 | 8 << 8 | length << 13 : 106 | 16 << 8 | length << 13;
            run -= length;
        }
        return count;
    }

    /**
     * Huffman code lengths (at most 16 bits) for the symbols of the given tokens, built from their
     * counts; null when there are none. An extra symbol 256 holds the all-ones code, so the ones
     * that pad a block never read as a code.
     */
    private static int[] codeLengths(int[] tokens, int[] more) {
        long[] frequency = new long[257];
        if (tokens.length + more.length == 0) {
            return null;
        }
        for (int[] list : new int[][]{tokens, more}) {
            for (int token : list) {
                frequency[token & 255]++;
            }
        }
        int[] length = new int[257];
        int[] next = new int[257];
        Arrays.fill(next, -1);
        frequency[256] = 1;
        while (true) {
            int a = -1, b = -1;
            for (int s = 0; s < 257; s++) {
                if (frequency[s] > 0 && (a < 0 || frequency[s] <= frequency[a])) {
                    b = a;
                    a = s;
                } else if (frequency[s] > 0 && (b < 0 || frequency[s] <= frequency[b])) {
                    b = s;
                }
            }
            if (b < 0) {
                break;
            }
            frequency[a] += frequency[b];
            frequency[b] = 0;
            for (int s = a; ; s = next[s]) {
                length[s]++;
                if (next[s] < 0) {
                    next[s] = b;
                    break;
                }
            }
            for (int s = b; s >= 0; s = next[s]) {
                length[s]++;
            }
        }
        int[] perLength = new int[258];
        for (int s = 0; s < 257; s++) {
            perLength[length[s]]++;
        }
        perLength[0] = 0;
        for (int i = 257; i > 16; i--) {
            while (perLength[i] > 0) {
                int j = i - 2;
                while (perLength[j] == 0) {
                    j--;
                }
                perLength[i] -= 2;
                perLength[i - 1]++;
                perLength[j + 1] += 2;
                perLength[j]--;
            }
        }
        int longest = 16;
        while (perLength[longest] == 0) {
            longest--;
        }
        perLength[longest]--;
        // Symbols in order of their first length, then of value, take the adjusted lengths.
        int[] result = new int[256];
        int size = 1;
        for (int i = 1; i < 258; i++) {
            for (int s = 0; s < 256; s++) {
                if (length[s] == i) {
                    while (perLength[size] == 0) {
                        size++;
                    }
                    perLength[size]--;
                    result[s] = size;
                }
            }
        }
        return result;
    }

    /** Writes the DHT segment of one table: the count of codes of each length, then the symbols. */
    private void huffmanTable(int table, int[] lengths) {
        ByteArrayOutputStream symbols = new ByteArrayOutputStream();
        byte[] counts = new byte[16];
        for (int size = 1; size <= 16; size++) {
            for (int s = 0; s < 256; s++) {
                if (lengths[s] == size) {
                    counts[size - 1]++;
                    symbols.write(s);
                }
            }
        }
        marker(DHT);
        u16(2 + 1 + 16 + symbols.size());
        out.write(table);
        out.write(counts, 0, 16);
        out.write(symbols.toByteArray(), 0, symbols.size());
    }

    /** Canonical codes for the lengths: each as the code shifted left 5, or'ed with its length. */
    private static int[] codes(int[] lengths) {
        int[] codes = new int[256];
        int code = 0;
        for (int size = 1; size <= 16; size++, code <<= 1) {
            for (int s = 0; s < 256; s++) {
                if (lengths[s] == size) {
                    codes[s] = code++ << 5 | size;
                }
            }
        }
        return codes;
    }

    private void bits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bitBuffer = bitBuffer << 1 | (value >> i & 1);
            if (++bitCount == 8) {
                out.write(bitBuffer);
                if (bitBuffer == 0xFF) {
                    out.write(0);
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    private void comment(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        marker(COM);
        u16(2 + bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** A value as a decimal scale byte and a 16-bit integer, the integer as large as fits. */
    private void scaled(double value) {
        int exponent = 0;
        while (value != 0 && value * 10 < 65535) {
            value *= 10;
            exponent++;
        }
        out.write(exponent);
        // A bin that wide quantises every coefficient to 0 all the same.
        u16((int) Math.min(Math.round(value), 65535));
    }

    private void marker(int marker) {
        u16(marker);
    }

    private void u16(int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private void u32(long value) {
        u16((int) (value >> 16));
        u16((int) value);
    }

    /** The PPI that a NISTCOM comment ahead of the frame header records, or -1. */
    static int nistcomPpi(byte[] data) {
        int at = 2;
        while (at + 4 <= data.length) {
            int marker = (data[at] & 255) << 8 | data[at + 1] & 255;
            int length = (data[at + 2] & 255) << 8 | data[at + 3] & 255;
            if (marker == SOF) {
                break;
            }
            String text = new String(data, at + 4, Math.min(length - 2, data.length - at - 4), StandardCharsets.ISO_8859_1);
            if (marker == COM && text.startsWith("NIST_COM")) {
                for (String line : text.split("\n")) {
                    if (line.startsWith("PPI ")) {
                        return Integer.parseInt(line.substring(4).trim());
                    }
                }
            }
            at += 2 + length;
        }
        return -1;
    }
}
