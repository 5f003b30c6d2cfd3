/*
 * Stand-in for the app's web service (see WebService): the verse-card templates of
 * data/vcard/templates.txt (name|background|text colour), their thumbnails, and a plain card renderer
 * (java.awt, headless) for the "versecard" action. Cards are kept in memory under an id made from the
 * request, so the same request gives the same card.
 */
package webservice;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;

final class VerseCards {
    private static final Map<String, byte[]> cards = new ConcurrentHashMap<>();

    private static String[] template(String name) {
        for (String line : WebService.lines(WebService.dataDir().resolve("vcard/templates.txt"))) {
            String[] t = line.split("\\|");
            if (t[0].equals(name)) return t;
        }
        return null;
    }

    /** rest after "/ws/vcard/": "card={id}" (a card or "thumb-{template}") or "ws&j&d={enc}" (the templates list). */
    static WebService.Reply handle(String rest) throws IOException {
        if (rest.startsWith("card=")) {
            String id = rest.substring(5);
            String[] t = id.startsWith("thumb-") ? template(id.substring(6)) : null;
            byte[] png = t != null ? draw(t, 90, 60, "", "") : cards.get(id);
            return png == null ? WebService.text(404, "no card " + id) : WebService.png(png);
        }
        int d = rest.indexOf("d=");
        // parameters "func", "versecard_thumbfilelist_bls", the verse to share
        if (d < 0 || !WebService.decode(rest.substring(d + 2)).contains("versecard_thumbfilelist_bls")) {
            return WebService.text(404, "unknown vcard call");
        }
        JSONArray list = new JSONArray();
        for (String line : WebService.lines(WebService.dataDir().resolve("vcard/templates.txt"))) {
            String name = line.split("\\|")[0];
            list.put(new JSONArray().put(name).put("thumb-" + name));
        }
        return WebService.json(list.toString());
    }

    /** value "BOOK:c:v[-w]#bsn#template#title#verse text#trim": the id of the drawn card, "" for none. */
    static String render(String value) throws IOException {
        String[] v = value.split("#", -1);
        String[] t = v.length < 6 ? null : template(v[2]);
        if (t == null || v[4].isBlank()) return "";
        String text = v[4].trim();
        // trim 1: a long text is cut at a word to fit the card
        if (v[5].trim().equals("1") && text.length() > 120) {
            int cut = text.lastIndexOf(' ', 120);
            text = text.substring(0, cut > 0 ? cut : 120) + " ...";
        }
        String id = "c" + Integer.toHexString(value.hashCode());
        cards.put(id, draw(t, 600, 400, v[3] + "  (" + v[0] + ")", text));
        return id;
    }

    private static byte[] draw(String[] t, int w, int h, String title, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(t[1]));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.decode(t[2]));
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 26));
        FontMetrics fm = g.getFontMetrics();
        int y = 60;
        for (String line : wrap(fm, text, w - 60)) {
            g.drawString(line, 30, y);
            y += fm.getHeight();
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(title, 30, h - 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static List<String> wrap(FontMetrics fm, String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && fm.stringWidth(next) > width) {
                lines.add(line);
                next = word;
            }
            line = next;
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }
}
