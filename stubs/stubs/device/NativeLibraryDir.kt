/*
 * Stand-in for the app's native library directory, which the package installer fills from the
 * APK and which each app process loads on its own. Here the "processes" are Robolectric sandboxes
 * in one JVM, each with its own class loader, and the JVM binds a native library file to one class
 * loader only ("already loaded in another classloader"). So, as Robolectric does for its own native
 * runtime, each sandbox gets its own copy of the built libsoftpos_rasp.so (target/native).
 * At each test's set-up, when the copy that the link target/native/sandbox/libsoftpos_rasp.so
 * (first on java.library.path, app/pom.xml) points at is already mapped into the process (bound by
 * some sandbox), the link is pointed at a fresh copy, so the next sandbox whose
 * System.loadLibrary("softpos_rasp") runs binds one no other has. A Robolectric plugin
 * (META-INF/services), so it runs for every test and for the run command.
 */
package stubs.device

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class NativeLibraryDir : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        val dir = System.getProperty("java.library.path").orEmpty().split(File.pathSeparator)
            .map(::File).firstOrNull { it.name == "sandbox" && File(it.parentFile, LIB).isFile } ?: return
        dir.mkdirs()
        val link = File(dir, LIB).toPath()
        val built = File(dir.parentFile, LIB)
        // The copy the link names is kept while it is as new as the build and no sandbox has bound it.
        val current = runCatching { link.toRealPath().toString() }.getOrNull()
        if (current != null && File(current).lastModified() >= built.lastModified() &&
            File("/proc/self/maps").readLines().none { it.endsWith(" $current") }
        ) return
        val copy = File.createTempFile("libsoftpos_rasp-", ".so", dir.parentFile).apply { deleteOnExit() }
        Files.copy(built.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING)
        val next = File(dir, "$LIB.next").toPath()
        Files.deleteIfExists(next)
        Files.createSymbolicLink(next, copy.toPath())
        Files.move(next, link, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private companion object {
        const val LIB = "libsoftpos_rasp.so"
    }
}
