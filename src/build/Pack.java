/*
 * Packs the readable data under src/main/data into the game's binary resources (JDK only):
 *
 *   java src/build/Pack.java src/main/data target/classes
 *
 * Inputs (DATA) and outputs (OUT), as the readers in GameMidlet and BitmapFont take them:
 *   seq/NN.txt, anim/NN.txt  number files -> /seq.bin (58 records), /anim.bin (2): short count,
 *                            then per record int byteLength and the big-endian shorts or ints.
 *                            A file whose first token is "int" holds ints (seq 24 and 57 must).
 *   levels/NN.txt, sb/NN.txt, cp/NN.txt  grids -> /levels.bin (45), /sb.bin (20), /cp.bin (5):
 *                            short count, then per grid ubyte rows, ubyte cols, rows*cols bytes.
 *   strings/en.txt ... es.txt  "ID TEXT" lines (escapes \n, \\ and backslash-u with 4 hex digits; '#' lines and blank lines
 *                            are skipped) -> /en.dat ... /es.dat: short 269, then 269 writeUTF.
 *                            String 259 is computed: the charset of the main font.
 *   images.txt               "INDEX WIDTH HEIGHT RRGGBB [X,Y,W,H:[AA]RRGGBB[:LABEL] ...]" -> placeholder
 *                            PNGs of ImagePaths: one colour, then frames of their own colour and label.
 *   (rendered)               /font.bin + /test.png (main font, image 28) and /numbers.bin +
 *                            /numbers.png (big font, image 25, charset "0123456789:").
 * Number files: tokens split by whitespace or commas, decimal or 0x hex, '#' comments.
 * Any malformed input stops the packer with a message and exit status 1.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class Pack {
    // the names of ImagePaths.imagePaths, index by index, read from the game's own source
    static final String[] IMAGES = imageNames();

    static String[] imageNames() {
        try {
            String source = Files.readString(Paths.get("src/main/java/unnamed/ImagePaths.java"));
            return Pattern.compile("\"/([^\"]+)\\.png\"").matcher(source).results().map(m -> m.group(1)).toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final int MAIN_FONT = 28, BIG_FONT = 25;
    static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };
    static final int STRING_COUNT = 269, CHARSET_ID = 259;
    // characters the code itself draws or lets the player type: digits, HUD and list marks, and
    // the multi-tap name keys of MenuScreen
    static final String CODE_CHARS = "0123456789:-.'\"_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00c0\u00c1\u00c2\u00c4\u00c7\u00e0\u00e1\u00e2\u00e4\u00e7\u00c8\u00c9\u00ca\u00cb\u00e8\u00e9"
        + "\u00ea\u00eb\u00cc\u00cd\u00ce\u00cf\u00ec\u00ed\u00ee\u00ef\u00d1\u00d2\u00d3\u00d4\u00d6\u00f1"
        + "\u00f2\u00f3\u00f4\u00f6\u00df\u00d9\u00da\u00db\u00dc\u00f9\u00fa\u00fb\u00fc";

    static Path data, out;

    static class BadData extends Exception {
        BadData(String message) { super(message); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java src/build/Pack.java DATA_DIR OUT_DIR");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        try {
            packRecords("seq", 58);
            packRecords("anim", 2);
            packGrids("levels", 45);
            packGrids("sb", 20);
            packGrids("cp", 5);
            String charset = packStrings();
            packFont(charset, "font.bin", MAIN_FONT, Font.PLAIN, 11, 13); // capitals start two rows down: the HUD draws its labels at y -2
            packFont("0123456789:", "numbers.bin", BIG_FONT, Font.BOLD, 20, 24);
            packImages();
        } catch (BadData e) {
            System.err.println("Pack: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---- number files and grids ----

    /** The files dir/00.txt .. dir/(count-1).txt, each present, and nothing else in dir. */
    static List<Path> numbered(String dir, int count) throws IOException, BadData {
        Path d = data.resolve(dir);
        if (!Files.isDirectory(d)) throw new BadData(d + ": missing folder");
        List<String> names;
        try (var s = Files.list(d)) {
            names = s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = String.format("%02d.txt", i);
            if (!names.remove(name)) throw new BadData(d.resolve(name) + ": missing (records run 00.." + (count - 1) + ")");
            files.add(d.resolve(name));
        }
        if (!names.isEmpty()) throw new BadData(d + ": unexpected files " + names);
        return files;
    }

    /** The tokens of a number file, one list per non-empty line; a token is {"file:line", text}. */
    static List<List<String[]>> lines(Path file) throws IOException {
        List<List<String[]>> result = new ArrayList<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            List<String[]> tokens = new ArrayList<>();
            for (String t : line.split("[\\s,]+")) {
                if (!t.isEmpty()) tokens.add(new String[] { file + ":" + (n + 1), t });
            }
            if (!tokens.isEmpty()) result.add(tokens);
        }
        return result;
    }

    static long number(String[] token, long min, long max) throws BadData {
        String t = token[1];
        boolean negative = t.startsWith("-");
        String digits = negative ? t.substring(1) : t;
        long value;
        try {
            value = digits.matches("0[xX][0-9a-fA-F]+") ? Long.parseLong(digits.substring(2), 16)
                : digits.matches("[0-9]+") ? Long.parseLong(digits) : Long.MIN_VALUE;
        } catch (NumberFormatException e) {
            value = Long.MIN_VALUE;
        }
        if (value == Long.MIN_VALUE) throw new BadData(token[0] + ": not a number: '" + t + "'");
        value = negative ? -value : value;
        if (value < min || value > max) throw new BadData(token[0] + ": " + t + " outside " + min + ".." + max);
        return value;
    }

    static void packRecords(String dir, int count) throws IOException, BadData {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        file.writeShort(count);
        int index = 0;
        for (Path p : numbered(dir, count)) {
            List<String[]> t = new ArrayList<>();
            for (List<String[]> line : lines(p)) t.addAll(line);
            boolean ints = !t.isEmpty() && t.get(0)[1].equals("int");
            boolean wantInts = dir.equals("seq") && (index == 24 || index == 57);
            if (ints != wantInts) throw new BadData(p + ": must " + (wantInts ? "" : "not ") + "start with 'int'");
            if (ints) t.remove(0);
            if (t.isEmpty()) throw new BadData(p + ": no numbers");
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(record);
            for (String[] token : t) {
                if (ints) r.writeInt((int) number(token, Integer.MIN_VALUE, 0xFFFFFFFFL));
                else r.writeShort((int) number(token, Short.MIN_VALUE, 0xFFFF));
            }
            file.writeInt(record.size());
            record.writeTo(file);
            index++;
        }
        write(dir + ".bin", bytes.toByteArray());
    }

    static void packGrids(String dir, int count) throws IOException, BadData {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        file.writeShort(count);
        for (Path p : numbered(dir, count)) {
            List<int[]> rows = new ArrayList<>();
            for (List<String[]> line : lines(p)) {
                int[] row = new int[line.size()];
                for (int c = 0; c < row.length; c++) row[c] = (int) number(line.get(c), 0, 255);
                rows.add(row);
            }
            if (rows.isEmpty() || rows.size() > 255) throw new BadData(p + ": needs 1..255 rows, has " + rows.size());
            int cols = rows.get(0).length;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).length != cols || cols > 255) throw new BadData(p + ": row " + i + " has " + rows.get(i).length + " values, row 0 has " + cols + " (at most 255)");
            }
            file.writeByte(rows.size());
            file.writeByte(cols);
            for (int[] row : rows) for (int v : row) file.writeByte(v);
        }
        write(dir + ".bin", bytes.toByteArray());
    }

    // ---- strings ----

    static String unescape(String text, String where) throws BadData {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char e = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
            if (e == 'n') { b.append('\n'); i++; }
            else if (e == '\\') { b.append('\\'); i++; }
            else if (e == 'u' && i + 6 <= text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else throw new BadData(where + ": bad escape at column " + (i + 1));
        }
        // BitmapFont: newline and char 0x1f break lines, char 1 + a char 0..9 is a macro; any other
        // control character makes measureWidth throw
        String s = b.toString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 1 && i + 1 < s.length() && s.charAt(i + 1) <= 9) i++;
            else if (c < 32 && c != '\n' && c != 0x1f) throw new BadData(where + ": control character " + (int) c);
        }
        return s;
    }

    /** Writes the five .dat files and returns the charset (string 259). */
    static String packStrings() throws IOException, BadData {
        List<Map<Integer, String>> tables = new ArrayList<>();
        for (String lang : LANGUAGES) {
            Path p = data.resolve("strings").resolve(lang + ".txt");
            if (!Files.isRegularFile(p)) throw new BadData(p + ": missing");
            Map<Integer, String> table = new TreeMap<>();
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n), where = p + ":" + (n + 1);
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!line.matches("[0-9]+ .*")) throw new BadData(where + ": expected 'ID TEXT'");
                int space = line.indexOf(' ');
                int id = Integer.parseInt(line.substring(0, space));
                if (id >= STRING_COUNT) throw new BadData(where + ": id " + id + " past " + (STRING_COUNT - 1));
                if (id == CHARSET_ID) throw new BadData(where + ": id 259 is the charset; the packer writes it");
                if (table.put(id, unescape(line.substring(space + 1), where)) != null) throw new BadData(where + ": id " + id + " twice");
            }
            if (!tables.isEmpty() && !table.keySet().equals(tables.get(0).keySet())) {
                TreeSet<Integer> diff = new TreeSet<>(table.keySet());
                diff.addAll(tables.get(0).keySet());
                diff.removeIf(i -> table.containsKey(i) && tables.get(0).containsKey(i));
                throw new BadData(p + ": ids differ from en.txt: " + diff);
            }
            tables.add(table);
        }
        TreeSet<Character> chars = new TreeSet<>();
        for (char c : CODE_CHARS.toCharArray()) chars.add(c);
        for (Map<Integer, String> table : tables) {
            for (String s : table.values()) {
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == 1) i++; // macro: its index char is no glyph
                    else if (c == '\u2019') chars.add('\'');
                    else if (c == '\u201d') chars.add('"');
                    else if (c > ' ' && c != '\u00a0') chars.add(c);
                }
            }
        }
        StringBuilder charset = new StringBuilder();
        for (char c : chars) charset.append(c);
        if (charset.length() > 255) throw new BadData("the charset has " + charset.length() + " characters, at most 255");
        for (int l = 0; l < LANGUAGES.length; l++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream file = new DataOutputStream(bytes);
            file.writeShort(STRING_COUNT);
            for (int id = 0; id < STRING_COUNT; id++) {
                file.writeUTF(id == CHARSET_ID ? charset.toString() : tables.get(l).getOrDefault(id, ""));
            }
            write(LANGUAGES[l] + ".dat", bytes.toByteArray());
        }
        return charset.toString();
    }

    // ---- fonts ----

    /**
     * Renders chars white with a dark shadow (legible on light and dark screens) into one strip
     * that wraps into rows of lineHeight pixels of a 256-pixel-wide image, and writes the metrics
     * file: byte 0, ubyte count, ubyte lineHeight, byte spaceWidth, byte letterSpacing 0, then per
     * glyph byte advance and short x (the offset into the strip).
     */
    static void packFont(String chars, String metricsFile, int image, int style, int size, int lineHeight) throws IOException, BadData {
        final int width = 256;
        Font font = new Font(Font.SANS_SERIF, style, size);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        double top = 0, bottom = 0;
        Rectangle2D[] ink = new Rectangle2D[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            if (!font.canDisplay(chars.charAt(i))) throw new BadData(metricsFile + ": the font cannot draw '" + chars.charAt(i) + "'");
            ink[i] = font.createGlyphVector(frc, chars.substring(i, i + 1)).getVisualBounds();
            top = Math.min(top, ink[i].getMinY());
            bottom = Math.max(bottom, ink[i].getMaxY());
        }
        // the ink centred in the line, but descenders kept whole; glyphs that rise above the line
        // (accented capitals) are drawn that much lower
        int baseline = (int) Math.min(lineHeight - Math.ceil(bottom), Math.round((lineHeight - bottom - top) / 2));
        int[] advance = new int[chars.length()], x = new int[chars.length()], shift = new int[chars.length()], drop = new int[chars.length()];
        int col = 0, row = 0;
        for (int i = 0; i < chars.length(); i++) {
            shift[i] = (int) Math.max(0, Math.ceil(-ink[i].getMinX()));
            drop[i] = (int) Math.max(0, Math.round(-baseline - ink[i].getMinY())); // an accent over a capital
            int natural = (int) Math.round(font.getStringBounds(chars.substring(i, i + 1), frc).getWidth());
            advance[i] = Math.max(natural, (int) Math.ceil(ink[i].getMaxX()) + shift[i] + 1);
            if (advance[i] > 127) throw new BadData(metricsFile + ": glyph too wide");
            if (col + advance[i] > width) { row++; col = 0; }
            x[i] = row * width + col;
            col += advance[i];
        }
        if ((row + 1) * width > Short.MAX_VALUE) throw new BadData(metricsFile + ": too many glyphs for short offsets");
        BufferedImage img = new BufferedImage(width, (row + 1) * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        for (int i = 0; i < chars.length(); i++) {
            int cx = x[i] % width, cy = x[i] / width * lineHeight;
            g.setClip(cx, cy, advance[i], lineHeight);
            g.setColor(new Color(0, 0, 0, 200));
            g.drawString(chars.substring(i, i + 1), cx + shift[i] + 1, cy + baseline + drop[i] + 1);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), cx + shift[i], cy + baseline + drop[i]);
        }
        g.dispose();
        writePng(image, img);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(bytes);
        m.writeByte(0);
        m.writeByte(chars.length());
        m.writeByte(lineHeight);
        m.writeByte((int) Math.round(font.getStringBounds(" ", frc).getWidth()));
        m.writeByte(0);
        for (int i = 0; i < chars.length(); i++) {
            m.writeByte(advance[i]);
            m.writeShort(x[i]);
        }
        write(metricsFile, bytes.toByteArray());
    }

    // ---- placeholder images ----

    static void packImages() throws IOException, BadData {
        Path p = data.resolve("images.txt");
        if (!Files.isRegularFile(p)) throw new BadData(p + ": missing");
        boolean[] seen = new boolean[IMAGES.length];
        List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceAll("#.*", "").trim(), where = p + ":" + (n + 1);
            if (line.isEmpty()) continue;
            String[] f = line.split("\\s+");
            if (f.length < 4 || !f[0].matches("[0-9]+") || !f[1].matches("[0-9]+") || !f[2].matches("[0-9]+") || !f[3].matches("[0-9a-fA-F]{6}")) {
                throw new BadData(where + ": expected 'INDEX WIDTH HEIGHT RRGGBB [X,Y,W,H:[AA]RRGGBB ...]'");
            }
            int index = Integer.parseInt(f[0]), w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
            if (index >= IMAGES.length) throw new BadData(where + ": no image " + index + " (0.." + (IMAGES.length - 1) + ")");
            if (index == MAIN_FONT || index == BIG_FONT) throw new BadData(where + ": image " + index + " is a font, rendered by the packer");
            if (seen[index]) throw new BadData(where + ": image " + index + " twice");
            if (w < 1 || h < 1 || w > 1024 || h > 1024) throw new BadData(where + ": size " + w + "x" + h + " outside 1..1024");
            seen[index] = true;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            fill(g, 0, 0, w, h, 0xFF000000 | Integer.parseInt(f[3], 16));
            for (int k = 4; k < f.length; k++) { // frames of their own colour
                Matcher m = FRAME.matcher(f[k]);
                if (!m.matches()) throw new BadData(where + ": expected 'X,Y,W,H:[AA]RRGGBB[:LABEL]', not " + f[k]);
                int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2)), fw = Integer.parseInt(m.group(3)), fh = Integer.parseInt(m.group(4));
                int colour = (int) (Long.parseLong(m.group(5), 16) | (m.group(5).length() == 6 ? 0xFF000000L : 0));
                fill(g, x, y, fw, fh, colour);
                if (m.group(6) != null) label(g, x, y, fw, fh, m.group(6), colour);
            }
            g.dispose();
            writePng(index, img);
        }
        for (int i = 0; i < IMAGES.length; i++) {
            if (!seen[i] && i != MAIN_FONT && i != BIG_FONT) throw new BadData(p + ": image " + i + " (" + IMAGES[i] + ") missing");
        }
    }

    static final Pattern FRAME = Pattern.compile("([0-9]+),([0-9]+),([0-9]+),([0-9]+):([0-9a-fA-F]{6}|[0-9a-fA-F]{8})(?::(\\S+))?");

    /** Fills a rectangle with one colour and, from 8x8 up, a 1px darker border. */
    static void fill(Graphics2D g, int x, int y, int w, int h, int argb) {
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
        if (w >= 8 && h >= 8) {
            Color c = new Color(argb, true).darker();
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), argb >>> 24));
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Writes a label centred in a rectangle, dark on a light colour and light on a dark one. */
    static void label(Graphics2D g, int x, int y, int w, int h, String text, int argb) {
        Color c = new Color(argb);
        g.setColor(c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1200 ? Color.BLACK : Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, Math.min(h - 2, w * 2 / Math.max(1, text.length())))));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle2D r = g.getFont().getStringBounds(text, g.getFontRenderContext());
        g.drawString(text, x + (int) (w - r.getWidth()) / 2, y + (int) (h - r.getHeight()) / 2 - (int) r.getY());
    }

    // ---- output ----

    static void writePng(int index, BufferedImage img) throws IOException {
        try (OutputStream o = Files.newOutputStream(out.resolve(IMAGES[index] + ".png"))) {
            ImageIO.write(img, "png", o);
        }
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(out.resolve(name), bytes);
    }
}
