/*
 * Build step, run by Maven (exec-maven-plugin) as `java AndroidBuild.java <basedir> <target> <framework-res.apk>`:
 * puts the classes of the AARs that target/aars/{main,test} hold on the class paths (target/classes,
 * target/test-classes), copies their res with the changes that Debian's aapt 1 (API 29) needs, and runs aapt to
 * make R for the app and each library package, and target/resources.ap_ for Robolectric.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidBuild {
    private static final Pattern NEW_API_FOLDER = Pattern.compile("res/[^/]*-v([0-9]+)/.*");
    private static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path resOut = target.resolve("aar-res");
        deleteTree(resOut);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        TreeSet<String> packages = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars").resolve(scope), "*.aar")) {
                for (Path aar : aars) {
                    Path res = resOut.resolve(aar.getFileName().toString());
                    if (unpack(aar, classes, res, packages)) {
                        aapt.add("-S");
                        aapt.add(res.toString());
                    }
                }
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            aapt.add(String.join(":", packages));
        }
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Unpacks one AAR; returns whether it has res for aapt. */
    private static boolean unpack(Path aar, Path classes, Path resDir, TreeSet<String> packages) throws IOException {
        Map<String, String> xml = new HashMap<>();
        Map<String, String> macros = new HashMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unjar(in, classes);
                    } else if (name.equals("R.txt")) {
                        if (in.read() >= 0) {
                            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) {
                                packages.add(m.group(1));
                            }
                        }
                    } else if (name.startsWith("res/")) {
                        Matcher api = NEW_API_FOLDER.matcher(name);
                        if (api.matches() && Integer.parseInt(api.group(1)) >= 30) {
                            continue;
                        }
                        Path out = resDir.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        if (name.endsWith(".xml")) {
                            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            Matcher m = MACRO.matcher(text);
                            while (m.find()) {
                                macros.put("@macro/" + m.group(1), m.group(2).trim());
                            }
                            xml.put(name, text);
                        } else {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, String> file : xml.entrySet()) {
            String text = MACRO.matcher(file.getValue()).replaceAll("");
            for (int pass = 0; pass < 5 && text.contains("@macro/"); pass++) {
                for (Map.Entry<String, String> macro : macros.entrySet()) {
                    text = text.replace(macro.getKey(), macro.getValue());
                }
            }
            if (file.getKey().startsWith("res/values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            } else {
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(resDir.resolve(file.getKey().substring(4)), text);
        }
        return Files.isDirectory(resDir);
    }

    private static void unjar(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            Path out = classes.resolve(entry.getName());
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                for (Path p : paths.sorted(Collections.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
