/*
 * Stand-in for the app's web service (see WebService): the file catalogue (/ws/bflist/...), the file
 * downloads (/ws/fdl/...) and the server-side search ("mpssearch") over the text of the bibles it serves.
 * The catalogue (data/files/catalog.txt) and each file's header line are read on every request; a file
 * of the same name in stubs/webservice/target/newer/ takes the place of the one in data/files/.
 */
package webservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    private static final Path FILES = WebService.dataDir().resolve("files");
    private static final Path NEWER = WebService.dataDir().getParent().resolve("target/newer");

    // header: key|title|language code|version
    record Entry(String id, String file, String lang, String type, String[] header, Path path) {
        String key() {
            return header[0];
        }

        String langcode() {
            return header[2];
        }

        JSONObject json(String url) {
            return new JSONObject().put("id", id).put("title", header[1]).put("type", type).put("key", key())
                    .put("lang", lang).put("langcode", langcode()).put("version", header.length > 3 ? header[3] : "")
                    .put("url", url);
        }
    }

    static List<Entry> catalogue() {
        List<Entry> list = new ArrayList<>();
        for (String line : WebService.lines(FILES.resolve("catalog.txt"))) {
            String[] c = line.split("\\|");
            Path p = NEWER.resolve(c[1]);
            if (!Files.exists(p)) p = FILES.resolve(c[1]);
            list.add(new Entry(c[0], c[1], c[2], typeOf(c[1]), header(p), p));
        }
        return list;
    }

    private static String typeOf(String file) {
        if (file.endsWith(".bc")) return "BC";
        if (file.endsWith(".bn.txt")) return "BN";
        if (file.endsWith(".sn.txt")) return "SN";
        return "BD";
    }

    // the first data line after the first "*" section line
    private static String[] header(Path file) {
        boolean inSection = false;
        for (String line : WebService.lines(file)) {
            if (inSection) return line.split("\\|");
            inSection = line.startsWith("*");
        }
        throw new IllegalStateException("no header in " + file);
    }

    /** /ws/bflist//1 (enc empty): the whole catalogue; /ws/bflist/{enc}/1: the entries named by the ids. */
    static String list(String enc) {
        JSONArray out = new JSONArray();
        List<Entry> all = catalogue();
        if (enc.isEmpty()) {
            for (Entry e : all) out.put(e.json("bfid:" + e.id()));
            return out.toString();
        }
        for (String id : WebService.decode(enc).split("\n")) {
            Entry e = find(all, id.trim());
            // an update URL comes back as it was sent, so the app finds its row by it
            boolean byUrl = e != null && !id.trim().equals(e.id()) && id.split(";").length != 3;
            if (e != null) out.put(e.json(byUrl ? id.trim() : "bfid:" + e.id()));
        }
        return out.toString();
    }

    // by id, update URL ("bfid:N", the file name, or a URL ending in /fdl/ one of them) or "type;key;langcode"
    private static Entry find(List<Entry> all, String id) {
        String t = id.contains("/fdl/") ? id.substring(id.lastIndexOf("/fdl/") + 5) : id;
        if (t.startsWith("bfid:")) t = t.substring(5);
        String[] tkl = t.split(";");
        for (Entry e : all) {
            if (e.id().equals(t) || e.file().equals(t)) return e;
            if (tkl.length == 3 && e.type().equals(tkl[0]) && e.key().equals(tkl[1]) && e.langcode().equals(tkl[2])) return e;
        }
        return null;
    }

    static WebService.Reply download(String name) throws IOException {
        Entry e = find(catalogue(), name);
        if (e == null) return WebService.text(404, "no such file: " + name);
        return new WebService.Reply(200, "application/octet-stream", Files.readAllBytes(e.path()),
                "Content-Disposition", "attachment; filename=\"" + e.file() + "\"");
    }

    /**
     * value "keywords\tbsn\t1": the verses of that bible (else the first) as groups joined by "#", each
     * "tag|BOOK:c:v!word,word;...": 1 all keywords present, 2 some, 3 a keyword inside a longer word.
     * A keyword "-word" leaves out the verses holding that word; "@..." filters are the app's own.
     */
    static String search(String value) {
        String[] v = value.split("\t");
        List<String> words = new ArrayList<>(), minus = new ArrayList<>();
        for (String w : v[0].toLowerCase().trim().split("\\s+")) {
            if (w.startsWith("-") && w.length() > 1) minus.add(w.substring(1));
            else if (!w.isEmpty() && !w.startsWith("@") && !w.equals("-")) words.add(w);
        }
        String bsn = v.length > 1 ? v[1].split(",")[0] : "";
        List<Entry> bibles = catalogue().stream().filter(e -> e.type().equals("BC")).toList();
        Entry bible = bibles.stream().filter(e -> e.key().equals(bsn)).findFirst().orElse(bibles.isEmpty() ? null : bibles.get(0));
        if (bible == null || words.isEmpty()) return "";
        Map<Integer, List<String>> groups = new TreeMap<>();
        for (String[] verse : verses(bible.path())) {
            List<String> tokens = List.of(verse[4].split("[^\\p{L}\\p{N}']+"));
            if (tokens.stream().anyMatch(t -> minus.contains(t.toLowerCase()))) continue;
            Set<String> same = new LinkedHashSet<>(), similar = new LinkedHashSet<>();
            int found = 0;
            for (String w : words) {
                boolean hit = false;
                for (String t : tokens) {
                    if (t.equalsIgnoreCase(w)) {
                        same.add(t);
                        hit = true;
                    } else if (t.toLowerCase().contains(w)) {
                        similar.add(t);
                    }
                }
                if (hit) found++;
            }
            int tag = found == words.size() ? 1 : found > 0 ? 2 : similar.isEmpty() ? 0 : 3;
            if (tag == 0) continue;
            String bcv = verse[0] + ":" + verse[1] + ":" + verse[2];
            groups.computeIfAbsent(tag, k -> new ArrayList<>()).add(bcv + "!" + String.join(",", tag == 3 ? similar : same));
        }
        List<String> out = new ArrayList<>();
        groups.forEach((tag, list) -> out.add(tag + "|" + String.join(";", list)));
        return String.join("#", out);
    }

    // the verse lines (no section titles) of a BC file: BOOK|chapter|verse|mark|text
    private static List<String[]> verses(Path bc) {
        List<String[]> out = new ArrayList<>();
        boolean context = false;
        try {
            for (String line : Files.readAllLines(bc, StandardCharsets.UTF_8)) {
                if (line.startsWith("*")) context = line.startsWith("*Context");
                String[] a = line.split("\\|", -1);
                if (context && a.length > 4 && a[3].isEmpty()) out.add(a);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
