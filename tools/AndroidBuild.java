/*
 * Turns AAR archives, source roots and Android resource folders into the sources, classes,
 * resource package and R classes that a plain Java build can compile. main fills the static option
 * map once, then runs exactly one step named by the first argument, and every step reads its paths
 * from that map. The resources step runs in a fixed order: it unpacks the AARs, rewrites each res
 * tree, builds a stub android package, links everything with aapt, and then derives the library R
 * classes from the merged R.txt that the link wrote. Stamp files and writeIfChanged let repeated
 * runs skip work and leave unchanged outputs untouched.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build steps that Gradle's Android plugin would do, for a Maven build without the Android SDK:
 * <ul>
 * <li>{@code sources}: copies the main source roots into one folder, less the files not yet in the build;</li>
 * <li>{@code resources}: unpacks the AARs, rewrites their res for Debian's aapt (aapt1), links the app's and the
 * libraries' resources into one .ap_ with the app R, and writes one R class per library package;</li>
 * <li>{@code classes}: extracts each AAR's classes.jar (and libs/*.jar) into a class folder.</li>
 * </ul>
 */
public class AndroidBuild {

    /**
     * Each key maps to every value it was given, in order, because an option such as src may
     * repeat; most steps read only the first value through opt.
     */
    static Map<String, List<String>> opts = new HashMap<>();

    /**
     * args[0] names the step and every later argument must contain '=', since the key is taken
     * from index 2 up to the first '='; for example "--src=app/src" adds "app/src" under "src".
     */
    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) { // --key=value
            int eq = args[i].indexOf('=');
            opts.computeIfAbsent(args[i].substring(2, eq), k -> new ArrayList<>()).add(args[i].substring(eq + 1));
        }
        switch (args[0]) {
            case "sources" -> sources();
            case "resources" -> resources();
            case "classes" -> classes();
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * Returns the first value given for k, or null when the option never appeared.
     */
    static String opt(String k) {
        List<String> v = opts.get(k);
        return v == null ? null : v.get(0);
    }

    // ---------------------------------------------------------------- sources

    static void sources() throws IOException {
        // An entry listed in both exclude and unexclude is kept, because unexclude is removed from
        // the exclude set before any file is matched.
        Path out = Paths.get(opt("out"));
        Set<String> exclude = entries(opt("exclude"));
        exclude.removeAll(entries(opt("unexclude")));
        Set<Path> wanted = new HashSet<>();
        for (String root : opts.get("src")) {
            Path src = Paths.get(root);
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> s = Files.walk(src)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    // Backslashes become '/', so the exclude entries match on any platform; only
                    // .java and .kt files are mirrored.
                    String rel = src.relativize(p).toString().replace('\\', '/');
                    if (!(rel.endsWith(".java") || rel.endsWith(".kt")) || excluded(rel, exclude)) continue;
                    Path dst = out.resolve(rel);
                    wanted.add(dst);
                    writeIfChanged(dst, Files.readAllBytes(p));
                }
            }
        }
        // Deletes every file under out that this run did not write, so sources that were removed
        // or newly excluded disappear. Empty directories are left in place.
        if (Files.isDirectory(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!wanted.contains(p)) Files.delete(p);
                }
            }
        }
    }

    /**
     * Splits on any run of commas or whitespace, so "a/b, c" gives {"a/b", "c"}; a null list gives
     * an empty set.
     */
    static Set<String> entries(String list) {
        Set<String> set = new LinkedHashSet<>();
        if (list != null) {
            for (String e : list.split("[,\\s]+")) if (!e.isBlank()) set.add(e.trim());
        }
        return set;
    }

    /**
     * An entry matches the exact relative path or anything below it as a directory: "a/b" matches
     * "a/b/C.java" but not "a/bc/D.java".
     */
    static boolean excluded(String rel, Set<String> exclude) {
        for (String e : exclude) {
            if (rel.equals(e) || rel.startsWith(e.endsWith("/") ? e : e + "/")) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- classes

    static void classes() throws IOException {
        Path out = Paths.get(opt("out"));
        List<Path> aars = aarList(opt("aars"));
        // Excluded AARs are removed by Path equality, so both lists must spell the same path.
        if (opt("exclude") != null) aars.removeAll(aarList(opt("exclude")));
        // The stamp name comes from the hash of the aars option string, and its text lists each
        // remaining AAR with its byte length. If that text is unchanged, the extraction is
        // skipped.
        Path stamp = out.resolve(".aar-classes-" + Integer.toHexString(opt("aars").hashCode()));
        String stampText = aars.stream().map(p -> p + ":" + p.toFile().length()).collect(Collectors.joining("\n"));
        if (Files.exists(stamp) && Files.readString(stamp).equals(stampText)) return;
        Files.createDirectories(out);
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // Only the top-level classes.jar and the jars directly under libs/ are read;
                    // other AAR entries are ignored.
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                            ZipEntry c;
                            while ((c = jar.getNextEntry()) != null) {
                                String n = c.getName();
                                // The jar manifest and signature files are skipped. When two jars
                                // share a class path, the one extracted later overwrites the
                                // earlier one.
                                if (c.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                                Path dst = out.resolve(n);
                                Files.createDirectories(dst.getParent());
                                Files.write(dst, jar.readAllBytes());
                            }
                        }
                    }
                }
            }
        }
        // The stamp is written only after every jar was extracted, so a run that fails partway
        // extracts everything again next time.
        Files.writeString(stamp, stampText);
    }

    /**
     * The file holds a path-separator-joined list; only entries ending in ".aar" are kept, so
     * directories and plain jars in the same list are dropped.
     */
    static List<Path> aarList(String file) throws IOException {
        List<Path> list = new ArrayList<>();
        for (String s : Files.readString(Paths.get(file)).trim().split(File.pathSeparator)) {
            if (s.endsWith(".aar")) list.add(Paths.get(s.trim()));
        }
        return list;
    }

    // ---------------------------------------------------------------- resources

    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * The work folder holds the caches and logs of every stage, gen receives the generated R
     * sources, and framework is the framework-res package that aapt links against.
     */
    static void resources() throws Exception {
        Path work = Paths.get(opt("work"));
        Path gen = Paths.get(opt("gen"));
        Path framework = Paths.get(opt("framework"));
        ensureAapt(framework);
        Files.createDirectories(work);

        // 1. unpack the AARs, read each package
        List<String[]> libs = new ArrayList<>(); // name, package, res dir, R.txt
        for (Path aar : aarList(opt("aars"))) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            Path stamp = dir.resolve(".stamp");
            // Each unpacked AAR is reused while its path, size and modification time match the
            // stamp; otherwise its folder is wiped and unpacked again.
            String stampText = aar + ":" + aar.toFile().length() + ":" + aar.toFile().lastModified();
            if (!Files.exists(stamp) || !Files.readString(stamp).equals(stampText)) {
                deleteTree(dir);
                unzip(aar, dir);
                Files.writeString(stamp, stampText);
            }
            Matcher m = PKG.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            String pkg = m.find() ? m.group(1) : null;
            // The second element is null when the manifest has no package attribute; step 5 then
            // skips that library.
            libs.add(new String[]{name, pkg, dir.resolve("res").toString(), dir.resolve("R.txt").toString()});
        }

        // 2. rewrite res for aapt1
        Path resOut = work.resolve("res");
        List<Path> resDirs = new ArrayList<>();
        Path appRes = Paths.get(opt("res"));
        // The app's res goes first in the -S list, so aapt, which takes the first match from left
        // to right, prefers the app's values over a library's.
        resDirs.add(fixRes(appRes, resOut.resolve("_app")));
        for (String[] lib : libs) {
            // Libraries without a res folder add no -S entry.
            if (Files.isDirectory(Paths.get(lib[2]))) resDirs.add(fixRes(Paths.get(lib[2]), resOut.resolve(lib[0])));
        }

        // 3. framework stub for symbols newer than the API-29 framework-res
        Path stubApk = frameworkStub(work, framework, resDirs);

        // 4. link
        Path rJava = work.resolve("r-java");
        // Clearing the folder keeps R files from an earlier link from being copied into gen again.
        deleteTree(rJava);
        Files.createDirectories(rJava);
        // --auto-add-overlay lets the later res folders add resources that the first one lacks
        // instead of failing. -m creates package folders under -J, and --output-text-symbols
        // writes work/R.txt, which step 5 reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", opt("manifest")));
        for (Path d : resDirs) {
            cmd.add("-S");
            cmd.add(d.toString());
        }
        Path assets = Paths.get(opt("assets"));
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // The stub package comes before framework-res, so the framework symbols that framework-res
        // lacks are resolved with the ids written into the stub.
        cmd.addAll(List.of("-I", stubApk.toString(), "-I", framework.toString(), "-m", "-J", rJava.toString(),
                "--output-text-symbols", work.toString(), "-F", work.resolve("resources.ap_").toString()));
        // The full command line is saved so the link can be rerun by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        String log = run(cmd, work.resolve("aapt.log"));
        // On failure the log is echoed with the ResourceType W warning lines removed, and the full
        // log stays on disk.
        if (log == null) {
            System.err.println(Files.readString(work.resolve("aapt.log")).lines()
                    .filter(l -> !l.contains("ResourceType W")).collect(Collectors.joining("\n")));
            throw new IllegalStateException("aapt failed; see " + work.resolve("aapt.log"));
        }

        // 5. R classes: the app's from aapt, one per library package from its R.txt with the merged values
        try (Stream<Path> s = Files.walk(rJava)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                writeIfChanged(gen.resolve(rJava.relativize(p)), Files.readAllBytes(p));
            }
        }
        Map<String, String> merged = readSymbols(work.resolve("R.txt"));
        String appPkg = null;
        Matcher am = PKG.matcher(Files.readString(Paths.get(opt("manifest"))));
        if (am.find()) appPkg = am.group(1);
        Set<String> missing = new TreeSet<>();
        Map<String, Map<String, String>> byPkg = new LinkedHashMap<>();
        for (String[] lib : libs) {
            Path rtxt = Paths.get(lib[3]);
            // Libraries without a package, with the app's own package, or without an R.txt get no
            // R class of their own. AARs that share a package share one symbol map.
            if (lib[1] == null || lib[1].equals(appPkg) || !Files.exists(rtxt)) continue;
            Map<String, String> sym = byPkg.computeIfAbsent(lib[1], k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                // A line such as "int id foo 0x7f0a0001" gives the key "int id foo", and that key
                // takes its value from the merged table. A key that the link did not produce is
                // recorded in missing, and lines with fewer than three fields are skipped.
                String[] f = line.split(" ", 4);
                if (f.length < 3) continue;
                String key = f[0] + " " + f[1] + " " + f[2];
                if (merged.containsKey(key)) sym.put(key, merged.get(key));
                else missing.add(lib[1] + ": " + key);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byPkg.entrySet()) {
            // A package whose symbols are all missing from the merged table produces no R class.
            if (e.getValue().isEmpty()) continue;
            StringBuilder b = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            String type = null;
            // Entries arrive grouped by type, so a new nested class opens each time the type
            // changes. For example attr, attr, id gives class attr with two fields and then class
            // id with one.
            for (Map.Entry<String, String> s : sortedByType(e.getValue())) {
                String[] k = s.getKey().split(" ");
                if (!k[1].equals(type)) {
                    if (type != null) b.append("    }\n");
                    type = k[1];
                    b.append("    public static final class ").append(type).append(" {\n");
                }
                // Styleable arrays become int[] fields; their merged value such as "{ 0x7f010001,
                // 0x7f010002 }" is already a valid array initializer.
                b.append("        public static ").append(k[0].equals("int[]") ? "final int[] " : "final int ")
                        .append(k[2]).append(" = ").append(s.getValue()).append(";\n");
            }
            if (type != null) b.append("    }\n");
            b.append("}\n");
            writeIfChanged(gen.resolve(e.getKey().replace('.', '/')).resolve("R.java"), b.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The file is written on every run, empty when nothing is missing.
        Files.write(work.resolve("missing-symbols.txt"), missing);
    }

    static List<Map.Entry<String, String>> sortedByType(Map<String, String> m) {
        List<Map.Entry<String, String>> l = new ArrayList<>(m.entrySet());
        // Sorting by type and then by the full key keeps each type contiguous. Within styleable,
        // "int " sorts before "int[" because a space comes before '[', so index constants come
        // before the arrays.
        l.sort(Comparator.comparing((Map.Entry<String, String> e) -> e.getKey().split(" ")[1]).thenComparing(Map.Entry::getKey));
        return l;
    }

    /** R.txt lines "int type name 0x7f01" or "int[] styleable name { 0x1, 0x2 }": key "int type name" to value. */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        // Only lines with all four fields are kept. The fourth field is everything after the third
        // space, so array values keep their inner spaces.
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) m.put(f[0] + " " + f[1] + " " + f[2], f[3].trim());
        }
        return m;
    }

    /**
     * Nothing is installed when aapt runs and the framework file exists. Otherwise it tries
     * apt-get install, and on a failure it runs apt-get update (whose result is ignored) and tries
     * once more.
     */
    static void ensureAapt(Path framework) throws Exception {
        if (run(List.of("aapt", "version"), null) != null && Files.exists(framework)) return;
        List<String> install = List.of("apt-get", "install", "-y", "aapt", "android-framework-res");
        if (run(install, null) == null) {
            run(List.of("apt-get", "update"), null);
            if (run(install, null) == null) throw new IllegalStateException("cannot install aapt");
        }
    }

    // res rewrites that keep the meaning, for aapt1
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>|<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    /**
     * A dimen whose value ends in '%' is rewritten as an untyped item of type dimen.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
    /**
     * Matches lazily, so each declare-styleable block is rewritten on its own.
     */
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>");

    /**
     * The destination is always cleared and returned, even when src is missing, so the caller's -S
     * list gets an empty folder in that case.
     */
    static Path fixRes(Path src, Path dst) throws IOException {
        deleteTree(dst);
        Files.createDirectories(dst);
        if (!Files.isDirectory(src)) return dst;
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // Macros from every values* folder are collected before any file is written, so a file can
        // use a macro defined in another file.
        for (Path p : files) {
            if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                Matcher m = MACRO.matcher(Files.readString(p));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path p : files) {
            Path out = dst.resolve(src.relativize(p).toString());
            Files.createDirectories(out.getParent());
            if (!p.toString().endsWith(".xml")) {
                Files.copy(p, out);
                continue;
            }
            String t = Files.readString(p);
            if (p.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> and <id name="x"></id> both become <item type="id" name="x"/>.
                t = ID_TAG.matcher(t).replaceAll(m -> "<item type=\"id\" name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\"/>");
                t = MACRO.matcher(t).replaceAll("");
                t = PERCENT_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
                // quoteReplacement keeps any '$' or '\' in the rewritten block from being read as
                // a group reference.
                t = STYLEABLE.matcher(t).replaceAll(m -> Matcher.quoteReplacement(stripAndroidFormats(m.group())));
            } else {
                // Outside values folders, references written as "@id/x" become "@+id/x", so the id
                // is created when no values file declares it.
                t = t.replace("\"@id/", "\"@+id/");
            }
            // A reference is replaced only when a quote or '<' follows it, that is, when it is a
            // whole attribute value or the end of element text. For example, with m defined as
            // "16dp", "@macro/m" becomes "16dp".
            for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            Files.writeString(out, t);
        }
        return dst;
    }

    static String stripAndroidFormats(String styleable) {
        // Inside a styleable, an attr tag that names an android: attribute loses its format
        // attribute. All other attr tags are kept as they are.
        return Pattern.compile("<attr\\b[^>]*>").matcher(styleable).replaceAll(m -> {
            String tag = m.group();
            return Matcher.quoteReplacement(tag.contains("name=\"android:") ? tag.replaceAll("\\s+format=\"[^\"]*\"", "") : tag);
        });
    }

    /**
     * With no entries here, every stub attr gets the default union of formats.
     */
    static final Map<String, String> ATTR_FORMATS = Map.of();
    static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:([a-z]+)/)?([A-Za-z_][A-Za-z0-9_.]*)");
    /**
     * Catches framework attributes used as XML attribute names (android:foo=) and those named
     * inside styleables (name="android:foo").
     */
    static final Pattern ANDROID_ATTR_NAME = Pattern.compile("(?:\\s|^)android:([A-Za-z_][A-Za-z0-9_]*)\\s*=|name=\"android:([A-Za-z_][A-Za-z0-9_]*)\"");
    static final Pattern DUMP_SPEC = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+):");

    /** Compiles a package "android" (id 0x01) with the framework symbols the res use and framework-res lacks. */
    static Path frameworkStub(Path work, Path framework, List<Path> resDirs) throws Exception {
        // The framework dump is cached in work and produced only once.
        Path dump = work.resolve("framework-dump.txt");
        if (!Files.exists(dump)) {
            if (run(List.of("aapt", "dump", "resources", framework.toString()), dump) == null) throw new IllegalStateException("aapt dump");
        }
        Set<String> known = new HashSet<>();
        for (String line : Files.readAllLines(dump)) {
            Matcher m = DUMP_SPEC.matcher(line);
            if (m.find()) known.add(m.group(1) + "/" + m.group(2));
        }
        // A sorted set makes the generated values text the same from run to run, so the cache
        // check further down can reuse the stub apk.
        Set<String> used = new TreeSet<>();
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String t = Files.readString(p);
                    Matcher m = ANDROID_REF.matcher(t);
                    while (m.find()) used.add((m.group(1) == null ? "attr" : m.group(1)) + "/" + m.group(2));
                    m = ANDROID_ATTR_NAME.matcher(t);
                    while (m.find()) used.add("attr/" + (m.group(1) != null ? m.group(1) : m.group(2)));
                }
            }
        }
        used.removeAll(known);
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The class loader has a null parent, so android.R comes only from the given jar. A name
        // containing '.' is looked up with '_', as R fields use it (Theme.Material becomes
        // Theme_Material), and a symbol the jar lacks is dropped.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(opt("android-jar")).toUri().toURL()}, null)) {
            for (String u : used) {
                String type = u.substring(0, u.indexOf('/')), name = u.substring(u.indexOf('/') + 1);
                Integer id = null;
                try {
                    Field f = cl.loadClass("android.R$" + type).getField(name.replace('.', '_'));
                    if (Modifier.isStatic(f.getModifiers())) id = f.getInt(null);
                } catch (ReflectiveOperationException e) {
                    continue;
                }
                // Each supported type gets a placeholder value; symbols of any other type are left
                // out of the stub.
                String decl = switch (type) {
                    case "attr" -> "<attr name=\"" + name + "\" format=\"" + ATTR_FORMATS.getOrDefault(name,
                            "reference|string|color|dimension|boolean|integer|float|fraction") + "\"/>";
                    case "color" -> "<color name=\"" + name + "\">#ff000000</color>";
                    case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
                    case "string" -> "<string name=\"" + name + "\">" + name + "</string>";
                    case "bool" -> "<bool name=\"" + name + "\">false</bool>";
                    case "integer" -> "<integer name=\"" + name + "\">0</integer>";
                    case "id" -> "<item type=\"id\" name=\"" + name + "\"/>";
                    case "style" -> "<style name=\"" + name + "\"/>";
                    case "drawable" -> "<drawable name=\"" + name + "\">#00000000</drawable>";
                    default -> null;
                };
                if (decl == null) continue;
                // The public tag fixes each stub resource at the jar's own id, so for example
                // 16842752 is written as "0x01010000".
                values.append("  ").append(decl).append("<public type=\"").append(type).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(String.format("%08x", id)).append("\"/>\n");
            }
        }
        values.append("</resources>\n");
        Path stub = work.resolve("framework-stub");
        Path apk = work.resolve("framework-stub.apk");
        Path valuesFile = stub.resolve("res/values/values.xml");
        // The apk is rebuilt only when it is missing or the values text changed.
        if (Files.exists(apk) && Files.exists(valuesFile) && Files.readString(valuesFile).equals(values.toString())) return apk;
        Files.createDirectories(valuesFile.getParent());
        Files.writeString(valuesFile, values.toString());
        Files.writeString(stub.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // The -x flag together with package "android" makes aapt number the stub's resources in
        // package 0x01, as the framework ids are.
        if (run(List.of("aapt", "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
                "-S", stub.resolve("res").toString(), "-F", apk.toString()), work.resolve("framework-stub.log")) == null) {
            throw new IllegalStateException("framework stub failed; see " + work.resolve("framework-stub.log"));
        }
        return apk;
    }

    // ---------------------------------------------------------------- helpers

    /** Runs a command; returns its output, or null when it fails. */
    static String run(List<String> cmd, Path log) {
        try {
            // Error output is merged into standard output, and the output is read to the end
            // before waitFor, so a process that writes a lot cannot stall on a full pipe.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            // The log is written whether or not the command succeeds. A start failure, for example
            // when the command does not exist, or an interruption returns null without a log.
            if (log != null) Files.writeString(log, out);
            return rc == 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory()) continue;
                // Entries whose normalized path would land outside dir, such as names with "../",
                // are skipped.
                Path dst = dir.resolve(e.getName()).normalize();
                if (!dst.startsWith(dir)) continue;
                Files.createDirectories(dst.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void writeIfChanged(Path dst, byte[] data) throws IOException {
        // Identical content is left untouched, so the file keeps its timestamp and later build
        // steps see no change.
        if (Files.exists(dst) && Arrays.equals(Files.readAllBytes(dst), data)) return;
        Files.createDirectories(dst.getParent());
        Files.write(dst, data);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
