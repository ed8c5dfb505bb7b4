// Stand-in for Android's dex listing: a Robolectric shadow of dalvik.system.DexFile. On the JVM the
// app's classes are not in a dex file but in a jar or a folder of .class files; this shadow opens
// such a path and lists the class names in it (dotted, e.g. com.example.Foo and com.example.Foo$1),
// as DexFile.entries() lists the classes of a dex file.
package standin;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {
    private static final String SUFFIX = ".class";

    private List<String> classNames;

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        File file = new File(fileName);
        List<String> names = new ArrayList<>();
        if (file.isDirectory()) {
            Path root = file.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                paths.filter(p -> p.toString().endsWith(SUFFIX))
                        .forEach(p -> names.add(toClassName(root.relativize(p).toString().replace(File.separatorChar, '/'))));
            }
        } else if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.isDirectory() && entry.getName().endsWith(SUFFIX)) {
                        names.add(toClassName(entry.getName()));
                    }
                }
            }
        } else {
            throw new IOException("no classes at " + fileName);
        }
        Collections.sort(names);
        classNames = names;
    }

    @Implementation
    public Enumeration<String> entries() {
        return Collections.enumeration(classNames);
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - SUFFIX.length()).replace('/', '.');
    }
}
