// Build step run by exec-maven-plugin in generate-sources (java build/Prep.java <basedir> <target>).
// Unpacks each AAR on the class path: its classes go to target/classes, its res/ is patched for
// Debian's aapt1 and compiled with src/main/res into target/resources.ap_. Library R classes go to
// target/generated-sources/r; the app's R from aapt is only compared with the first commit's R.java.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Locates the app's R.java in aapt's output and in src/main/java, and becomes
 * android_custom_package in the test config.
 */
public class Prep {
    static final String APP = "com.lormelix.rss.mobile.app";

    /**
     * Order matters: unpack every AAR while building the aapt command, run aapt once, check the
     * app ids, move library R sources, then write the test config.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), aars = target.resolve("aar"), gen = target.resolve("aapt-gen");
        // aapt takes the first match left to right among -S directories, so src/main/res, listed
        // first, overrides library resources of the same name; --auto-add-overlay lets the later
        // library directories add new ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString(), "-m", "-J", gen.toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // One class path with entries joined by the path separator; only .aar entries are handled.
        for (String entry : Files.readString(target.resolve("dependencies.txt")).trim().split(File.pathSeparator)) {
            if (!entry.endsWith(".aar")) continue;
            Path dir = aars.resolve(Paths.get(entry).getFileName().toString().replace(".aar", ""));
            // Unpacking and patching run only when the directory is absent, e.g. foo-1.2.aar goes
            // to target/aar/foo-1.2; later builds reuse the patched tree.
            if (!Files.exists(dir)) {
                unzip(Paths.get(entry), dir);
                patchRes(dir.resolve("res"));
            }
            // Jars are extracted on every run into the shared classes directory; a later jar's
            // same-named file replaces an earlier one.
            unzip(dir.resolve("classes.jar"), classes);
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                    for (Path lib : libs) unzip(lib, classes);
                }
            }
            Path rTxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt get an R class and have their res compiled;
            // the package is the first package="..." in the manifest.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
                if (Files.isDirectory(dir.resolve("res"))) cmd.addAll(List.of("-S", dir.resolve("res").toString()));
            }
        }
        // aapt writes an R.java for each colon-separated package, all with the same ids.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        deleteTree(gen);
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP.replace('.', '/')).resolve("R.java");
        // The app compiles against the committed R.java, so aapt's app R is only compared and then
        // deleted, leaving the library R classes alone.
        checkIds(base.resolve("src/main/java").resolve(APP.replace('.', '/')).resolve("R.java"), appR);
        Files.delete(appR);
        Path rOut = target.resolve("generated-sources/r");
        deleteTree(rOut);
        Files.createDirectories(rOut.getParent());
        // Files.move fails on an existing target, hence the delete above.
        Files.move(gen, rOut);

        // Written inside classes so it is on the class path, naming the compiled resources, the
        // manifest, an assets directory and the app package.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.createDirectories(target.resolve("assets"));
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + target.resolve("assets")
                + "\nandroid_custom_package=" + APP + "\n");
    }

    // The first commit's R.java is compiled; every id it shares with aapt's R must be the same.
    static void checkIds(Path given, Path made) throws IOException {
        // Decimal fields of the committed file and hex fields of aapt's are keyed alike, e.g.
        // layout.main.
        Map<String, Long> ours = ids(given, "public static int (\\w+) = (\\d+);", 10);
        Map<String, Long> theirs = ids(made, "public static final int (\\w+)=0x([0-9a-fA-F]+);", 16);
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Long> e : ours.entrySet()) {
            Long id = theirs.get(e.getKey());
            // Only shared names are compared and attr ids are exempt; e.g. 2130903040 against
            // aapt's 0x7f030001 reports R.java=0x7f030000 aapt=0x7f030001, and all mismatches fail
            // together.
            if (id != null && !id.equals(e.getValue()) && !e.getKey().startsWith("attr.")) {
                wrong.add(e.getKey() + " R.java=0x" + Long.toHexString(e.getValue()) + " aapt=0x" + Long.toHexString(id));
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("resource ids differ from R.java: " + wrong);
    }

    /**
     * Keys each field as the last seen nested class plus the field name; int[] styleable lines
     * match neither pattern.
     */
    static Map<String, Long> ids(Path file, String field, int radix) throws IOException {
        Map<String, Long> ids = new HashMap<>();
        Pattern type = Pattern.compile("public static final class (\\w+)"), value = Pattern.compile(field);
        String current = "";
        for (String line : Files.readAllLines(file)) {
            Matcher t = type.matcher(line), v = value.matcher(line);
            if (t.find()) current = t.group(1);
            else if (v.find()) ids.put(current + "." + v.group(1), Long.parseLong(v.group(2), radix));
        }
        return ids;
    }

    // What aapt1 refuses in the libraries' res: <id> tags, format= on android: attrs in a
    // declare-styleable, and @id/ references to ids that no file of the library declares first.
    static void patchRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        Set<String> refs = new TreeSet<>(), declared = new HashSet<>();
        List<Path> files;
        try (var walk = Files.walk(res)) {
            files = walk.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String s = Files.readString(f);
            // E.g. id name="x" becomes item type="id" name="x", and attr format="color"
            // name="android:textColor" loses its format, which is dropped only when it comes
            // directly before an android: name.
            String t = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            if (!t.equals(s)) Files.writeString(f, t);
            // The lookbehind skips @+id/ and @android:id/; declarations are read after the rewrite
            // so converted id tags count.
            Matcher m = Pattern.compile("(?<![+:])@id/(\\w+)").matcher(t);
            while (m.find()) refs.add(m.group(1));
            m = Pattern.compile("<item type=\"id\" name=\"(\\w+)\"").matcher(t);
            while (m.find()) declared.add(m.group(1));
        }
        // Referenced but undeclared ids remain, sorted so prep_ids.xml is identical across runs.
        refs.removeAll(declared);
        if (refs.isEmpty()) return;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : refs) xml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/prep_ids.xml"), xml.append("</resources>\n"));
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // && binds tighter than ||: META-INF is skipped except services, as are
                // directories and module-info.class.
                if (e.isDirectory() || name.startsWith("META-INF/") && !name.startsWith("META-INF/services/")
                        || name.endsWith("module-info.class")) continue;
                Path out = to.resolve(name).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse order deletes children before their parents; a missing directory is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
