// Build helper (JDK source launcher): java UnpackAars.java AAR_DIR DEST_DIR [AAR_DIR DEST_DIR ...]
// Extracts the classes of classes.jar and libs/*.jar inside every *.aar of AAR_DIR into DEST_DIR.
import java.io.IOException;
import java.nio.file.*;
import java.util.Enumeration;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // Arguments are taken in pairs, and a trailing unpaired one is ignored because i + 1 must
        // still be in range. With five arguments, only the first four are used.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path dir = Paths.get(args[i]), dest = Paths.get(args[i + 1]);
            // A missing AAR_DIR, or one that is not a directory, is skipped without error and the
            // next pair is processed.
            if (!Files.isDirectory(dir)) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path aar : aars) {
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                            ZipEntry jar = e.nextElement();
                            String n = jar.getName();
                            // Only the top-level classes.jar and jars under libs/ are unpacked.
                            // Each inner jar is read as a nested zip stream straight from the
                            // outer archive.
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                extract(new ZipInputStream(zip.getInputStream(jar)), dest);
                            }
                        }
                    }
                }
            }
        }
    }

    static void extract(ZipInputStream in, Path dest) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            Path out = dest.resolve(e.getName()).normalize();
            // Parent folders are created on demand, so directory entries need no copy. META-INF
            // entries are never copied. A name whose normalized path leaves dest, such as ../x, is
            // skipped.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") || !out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // Same-named files from later jars replace earlier ones, so the last jar enumerated
            // wins.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
