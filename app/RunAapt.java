import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * java RunAapt.java AAR_RES_DIR MANIFEST APP_RES_DIR FRAMEWORK_RES_APK GEN_DIR APK_OUT TEST_CONFIG_OUT [skipPkg,...] [extraPkg,...]
 *
 * Links the app's resources with those of every unpacked AAR (aapt 1, Debian) against framework-res.apk,
 * writes R.java for the app package and, via --extra-packages, for every library package that has an
 * R.txt (library bytecode references e.g. androidx.lifecycle.runtime.R$id at run time), builds the
 * resource APK, and writes Robolectric's com/android/tools/test_config.properties pointing at it.
 * Packages listed in skipPkg already have an R class in the source tree and are not generated;
 * extraPkg names source-tree packages that get an R class of their own too.
 * (Adapted from the build recipe in the shared notes.)
 */
public class RunAapt {
    public static void main(String[] a) throws Exception {
        Path aarRes = Paths.get(a[0]), manifest = Paths.get(a[1]), appRes = Paths.get(a[2]);
        String framework = a[3];
        Path gen = Paths.get(a[4]), apk = Paths.get(a[5]), testConfig = Paths.get(a[6]);
        Set<String> skip = new HashSet<>(a.length > 7 ? Arrays.asList(a[7].split(",")) : List.of());
        // framework-res.apk is API 29: aapt links a copy of the manifest without the API 31+
        // attributes it cannot resolve; Robolectric reads the real manifest.
        Path linked = apk.resolveSibling("aapt-manifest").resolve("AndroidManifest.xml");
        Files.createDirectories(linked.getParent());
        Files.writeString(linked, Files.readString(manifest)
                .replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", linked.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        List<String> pkgs = new ArrayList<>(a.length > 8 ? Arrays.asList(a[8].split(",")) : List.of());
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarRes)) { for (Path d : ds) dirs.add(d); }
        Collections.sort(dirs);
        for (Path d : dirs) {
            if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
            Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = pkg.matcher(Files.readString(man));
                if (m.find() && !skip.contains(m.group(1)) && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
            }
        }
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        System.out.println("RunAapt: " + (dirs.size()) + " AARs, R classes for " + pkgs.size() + " library packages");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) { System.err.println("aapt failed: " + String.join(" ", cmd)); System.exit(rc); }
        for (String sp : skip) {
            Path r = gen.resolve(sp.replace('.', '/')).resolve("R.java");
            if (Files.deleteIfExists(r)) System.out.println("RunAapt: kept the source tree's " + sp + ".R, deleted aapt's");
        }
        Files.createDirectories(testConfig.getParent());
        Files.writeString(testConfig, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n");
    }
}
