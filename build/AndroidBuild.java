/*
 * Copies compiled classes out of AAR archives and then derives resource pinning files from R.java.
 * main runs the AAR step for the main and test outputs before the resource step. extractAars takes
 * only .class entries from each archive's classes.jar. writeResourceIds first loads every hex
 * constant in R.java into a type-to-name-to-id map, then scans each resource folder and values
 * file, calling pin for each resource it finds. pin fails the build for a resource with no R.java
 * id and skips one already written.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step run by Maven (antrun) with the target folder as its argument:
 * 1. puts the classes of each AAR that Maven copied to target/aars (target/test-aars) into
 *    target/classes (target/test-classes), as Maven puts no AAR on a class path;
 * 2. writes target/res/values/public.xml, which pins every resource defined in target/res to the
 *    id that src/main/java/com/ixdatix/android/R.java gives it, and ids.xml, which defines R.id.
 */
public class AndroidBuild {

    /**
     * args[0] must be the target folder; without it the call throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        File target = new File(args[0]);
        extractAars(new File(target, "aars"), new File(target, "classes"));
        extractAars(new File(target, "test-aars"), new File(target, "test-classes"));
        // The R.java path is relative, so it resolves against the working directory, which must be
        // the project root.
        writeResourceIds(new File("src/main/java/com/ixdatix/android/R.java"), new File(target, "res"));
    }

    static void extractAars(File dir, File out) throws IOException {
        // listFiles returns null when the folder is missing, so a build without AARs is skipped at
        // the next line.
        File[] aars = dir.listFiles((d, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                // An AAR holding only resources has no classes.jar and contributes nothing.
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        // Entry names keep their package folders, e.g. com/a/B.class goes to
                        // out/com/a/B.class; a class in a later AAR overwrites a same-named one
                        // from an earlier AAR.
                        Path to = out.toPath().resolve(e.getName());
                        Files.createDirectories(to.getParent());
                        // Files.copy reads the ZipInputStream only to the end of the current
                        // entry, so the loop can go on to the next one.
                        Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void writeResourceIds(File rJava, File res) throws Exception {
        // type -> (name -> id) as R.java gives them
        Map<String, Map<String, String>> ids = new TreeMap<>();
        // Holds the most recent nested class name; constants that come before any class are
        // dropped by the null check below.
        String type = null;
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        // For example "public static final int title = 0x7f0a0001;" gives name title and id
        // 0x7f0a0001; decimal constants do not match and are ignored.
        Pattern entry = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(rJava.toPath())) {
            Matcher m = cls.matcher(line);
            if (m.find()) {
                type = m.group(1);
                // A repeated class name replaces the map built so far for that type.
                ids.put(type, new TreeMap<>());
                continue;
            }
            m = entry.matcher(line);
            if (m.find() && type != null) ids.get(type).put(m.group(1), m.group(2));
        }

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idDefs = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // R.java must declare an id class; otherwise ids.get returns null and this loop throws.
        for (Map.Entry<String, String> id : ids.get("id").entrySet()) {
            idDefs.append("  <item type=\"id\" name=\"").append(id.getKey()).append("\"/>\n");
            pin(pub, ids, "id", id.getKey());
        }
        // res must exist, or listFiles returns null and the loop throws.
        File[] dirs = res.listFiles(File::isDirectory);
        for (File dir : dirs) {
            // Strips qualifiers, so drawable-hdpi becomes drawable and values-zh becomes values.
            String dirType = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                if (!dirType.equals("values")) {
                    // Removes everything from the first dot, so button.9.png becomes button.
                    pin(pub, ids, dirType, f.getName().replaceFirst("\\..*$", ""));
                    continue;
                }
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(f).getDocumentElement();
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (!(n instanceof Element)) continue;
                    Element e = (Element) n;
                    String tag = e.getTagName();
                    // An item takes its type attribute, string-array and integer-array become
                    // array, and any other tag stands as its own type, e.g. <dimen> is dimen.
                    String t = tag.equals("item") ? e.getAttribute("type")
                            : tag.endsWith("-array") ? "array" : tag;
                    pin(pub, ids, t, e.getAttribute("name"));
                }
            }
        }
        pub.append("</resources>\n");
        idDefs.append("</resources>\n");
        Files.writeString(new File(res, "values/public.xml").toPath(), pub);
        Files.writeString(new File(res, "values/ids.xml").toPath(), idDefs);
    }

    /**
     * The type and name must already be in the map, or the build stops with an
     * IllegalStateException.
     */
    static void pin(StringBuilder pub, Map<String, Map<String, String>> ids, String type, String name) {
        Map<String, String> names = ids.get(type);
        String id = names == null ? null : names.get(name);
        if (id == null) throw new IllegalStateException("resource " + type + "/" + name + " is not in R.java");
        // The same resource found in several qualifier folders, e.g. drawable-hdpi and
        // drawable-xhdpi, is written only once; this check searches the text built so far.
        if (pub.indexOf("type=\"" + type + "\" name=\"" + name + "\"") >= 0) return;
        pub.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                .append("\" id=\"").append(id).append("\"/>\n");
    }
}
